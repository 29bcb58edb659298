package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private ActivityMain launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
    }

    @Test
    public void freshStartAsksForACity() {
        ActivityMain activity = launch();
        assertEquals("Hi traveler!! Find a city to explore by tapping on search button up top..",
                ((TextView) activity.findViewById(R.id.tipText)).getText().toString());
    }
}
