/*
 * Starts the ad library inside a bare activity. onCreate builds the layout and subscribes it to
 * banner views. It then creates the AdInstance from appJson, forwards onCreate and publishes
 * ad_enabled and banner_enable. onResume and onActivityResult are forwarded later, so they rely on
 * onCreate having set adInstance first.
 */
package com.ad.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.AdInstance;
import com.ad.wrapper.Rx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An example host app's activity: it starts the library, forwards its lifecycle to it and shows
 * the promo banner. The cross-promo server's address comes in the intent extra PROMO_URL.
 */
public class ExampleHost extends Activity {
    public static final String PROMO_URL = "promo_url";
    private static final String TAG = "ExampleHost";

    private AdInstance adInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        // Subscribing before the AdInstance is created means any promo_banner_loaded published
        // from then on, including during its start-up, is added to the layout.
        Rx.subscribe("promo_banner_loaded", View.class).subscribe(layout::addView);
        try {
            adInstance = new AdInstance(this, appJson());
        } catch (JSONException e) {
            // A JSON failure while building the settings becomes an unchecked exception, so the
            // activity fails to start rather than run without an AdInstance.
            throw new IllegalStateException(e);
        }
        adInstance.onCreate(savedInstanceState);
        Rx.publish("ad_enabled", TAG);
        Rx.publish("banner_enable", TAG, "value", true);
    }

    /**
     * InterstitialTest.PlainHost overrides this with an empty object. A missing PROMO_URL extra
     * gives null, which org.json's put leaves out of the object.
     */
    protected JSONObject appJson() throws JSONException {
        return new JSONObject().put("crosspromo_parameters", new JSONObject()
                .put("url", getIntent().getStringExtra(PROMO_URL))
                .put("standard", true).put("interstitial", true).put("video", true).put("rewarded", true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adInstance.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adInstance.onActivityResult(requestCode, resultCode, data);
    }
}
