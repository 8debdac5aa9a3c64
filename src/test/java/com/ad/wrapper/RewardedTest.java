/*
 * Checks that a loaded network rewarded is shown on request, and that after rewarded_shown the
 * latest rewarded_ready reports false.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;

import com.ad.example.Events;
import com.ad.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedTest {

    @Test
    public void aLoadedNetworkRewardedIsShownOnRequestAndThenUsedUp() {
        Events events = new Events(null);
        Robolectric.buildActivity(ExampleHost.class).setup();
        Rx.publish("rewarded_loaded", "Network");
        Rx.publish("show_rewarded", "Host");
        events.await("show_rewarded_network");

        Rx.publish("rewarded_shown", "Network");
        events.run();
        // Reads the newest rewarded_ready event, so the check holds whatever values earlier ones
        // carried.
        assertEquals(false, events.named("rewarded_ready").get(events.named("rewarded_ready").size() - 1).get("value"));
    }
}
