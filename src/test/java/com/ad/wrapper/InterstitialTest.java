package com.ad.wrapper;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ad.example.Events;
import com.ad.example.ExampleHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @After
    public void resetHooks() {
        // Clears the immediate IO scheduler so that other tests run on the normal one.
        RxJavaHooks.reset();
    }

    @Test
    public void aLoadedNetworkInterstitialIsShownOnRequest() {
        // The host reads its files on this thread, so an error nothing handles fails the test.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        Events events = new Events(null);
        Robolectric.buildActivity(PlainHost.class).setup();
        Rx.publish("interstitial_loaded", "Network");
        // The interstitial is already loaded and no show came before, so the request is served at
        // once.
        Rx.publish("show_interstitial", "Host");

        events.await("show_interstitial_network");
    }

    /** A host app with no am_project.txt (the default interstitial delay) and no cross-promo. */
    public static class PlainHost extends ExampleHost {
        @Override
        public AssetManager getAssets() {
            // The system assets hold no am_project.txt, so the host's read fails and the default
            // delay applies.
            return Resources.getSystem().getAssets();
        }

        @Override
        protected JSONObject appJson() {
            // With an empty config there are no crosspromo_parameters, and so no cross-promo
            // sources.
            return new JSONObject();
        }
    }
}
