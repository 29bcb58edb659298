package com.symevex.samuellaska.godiscover;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app through its launcher intent under Robolectric and prints what the
 * screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("Tip: " + ((TextView) activity.findViewById(R.id.tipText)).getText());
    }
}
