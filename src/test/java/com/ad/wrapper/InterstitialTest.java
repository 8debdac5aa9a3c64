package com.ad.wrapper;

import com.ad.example.Events;
import com.ad.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void aLoadedNetworkInterstitialIsShownOnRequest() {
        Events events = new Events(null);
        Robolectric.buildActivity(ExampleHost.class).setup();
        Rx.publish("interstitial_loaded", "Network");
        Rx.publish("show_interstitial", "Host");

        events.await("show_interstitial_network");
    }
}
