/*
 * Shows the web page of the card currently picked in SingletonData in a zoomable WebView titled
 * with the venue name, and closes at once when no card is picked.
 */
package com.symevex.samuellaska.godiscover;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

public class ActivityBrowser extends ActionBarActivity {
    protected static final String TAG = "BROWSER";

    private WebView browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            browser = (WebView) findViewById(R.id.browser);
        browser.getSettings().setSupportZoom(true);

        // The card comes from shared state left by the calling screen, not from the intent.
        CardModel cardData = SingletonData.getInstance(this.getApplicationContext()).getPickedObject();
        if (cardData != null) {
            getSupportActionBar().setTitle(cardData.name);
            if (cardData.url != null && !cardData.url.isEmpty()) {
                browser.loadUrl(cardData.url);
            }
        }
        else
            finish();
    }
}
