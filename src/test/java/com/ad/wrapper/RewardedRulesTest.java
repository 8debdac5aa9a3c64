/*
 * Runs the rewarded rules on virtual time from a TestScheduler. With no network rewarded, the hard
 * promo is used first and the cross-promo video after it. A closed promo grants 3 and starts the
 * next network load, and failed loads are retried until one succeeds.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;

import com.ad.example.Events;
import com.ad.example.ExampleHost;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class RewardedRulesTest {
    private final TestScheduler time = new TestScheduler();

    @After
    public void resetHooks() {
        RxJavaHooks.reset();
    }

    @Test
    public void promoSourcesInOrderPromoRewardReloadAndRetry() {
        RxJavaHooks.setOnComputationScheduler(s -> time);
        RxJavaHooks.setOnIOScheduler(s -> time);
        Events events = new Events(time);
        Robolectric.buildActivity(ExampleHost.class).setup();
        // The first rewarded_ready event, sent during setup, carries false.
        assertEquals(false, events.named("rewarded_ready").get(0).get("value"));
        events.await("hard_promo_available");

        // With no network rewarded: the hard promo, then the cross-promo video once it is there.
        Rx.publish("show_rewarded", "Host");
        events.await("show_hard_rewarded");
        Rx.publish("promo_video_available", "Sync");
        Rx.publish("show_rewarded", "Host");
        // Right after the hard promo a second request shows no promo; only after 5 virtual seconds
        // does the same request reach show_promo_rewarded.
        events.run();
        assertEquals(0, events.named("show_promo_rewarded").size());
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        Rx.publish("show_rewarded", "Host");
        events.await("show_promo_rewarded");

        // A closed promo grants 3, closes the rewarded and loads the next one.
        Rx.publish("promo_rewarded_closed", "Promo");
        assertEquals(3, events.await("rewarded_rewarded").get("value"));
        events.await("rewarded_closed");
        // This is the second load_rewarded_network; the first came during setup, as
        // ExampleHostTest checks.
        events.await("load_rewarded_network", 2);

        // After a failure the load is retried every 15 seconds until one is loaded.
        Rx.publish("rewarded_failed", "Network");
        // Each 15-second step adds one load, taking the count from 2 to 3 and then to 4.
        time.advanceTimeBy(15, TimeUnit.SECONDS);
        events.await("load_rewarded_network", 3);
        time.advanceTimeBy(15, TimeUnit.SECONDS);
        events.await("load_rewarded_network", 4);
        Rx.publish("rewarded_loaded", "Network");
        // Once rewarded_loaded arrives, 30 more seconds pass with no further load, so the count
        // stays at 4.
        time.advanceTimeBy(30, TimeUnit.SECONDS);
        events.run();
        assertEquals(4, events.named("load_rewarded_network").size());
    }
}
