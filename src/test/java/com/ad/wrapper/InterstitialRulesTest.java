/*
 * Runs the interstitial rules on a TestScheduler that replaces the computation and io schedulers,
 * so delays pass only when the test advances time. It checks the order hard promo, cross-promo
 * video, then network interstitial. It also checks the wait after a close and that ad_disabled
 * stops further shows.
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
public class InterstitialRulesTest {
    private final TestScheduler time = new TestScheduler();

    @After
    public void resetHooks() {
        // Puts back the default schedulers so these TestScheduler hooks don't carry over into
        // other tests.
        RxJavaHooks.reset();
    }

    @Test
    public void sourcesInOrderDelayFromTheHostAndAdDisabled() {
        RxJavaHooks.setOnComputationScheduler(s -> time);
        RxJavaHooks.setOnIOScheduler(s -> time);
        // Events gets the same TestScheduler as the hooks, so it works on the same virtual time.
        Events events = new Events(time);
        Robolectric.buildActivity(ExampleHost.class).setup();
        events.await("hard_promo_available");

        // Hard promo, then the cross-promo video, then a network interstitial take precedence.
        Rx.publish("show_interstitial", "Host");
        events.await("show_hard_interstitial");
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        Rx.publish("promo_video_available", "Sync");
        Rx.publish("show_interstitial", "Host");
        events.await("show_promo_interstitial");
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        Rx.publish("interstitial_loaded", "Network");
        events.await("commercial_interstitial_ready");
        Rx.publish("is_commercial_loaded", "Host");
        // Once interstitial_loaded has arrived, is_commercial_loaded is answered true before the
        // next show request.
        assertEquals(true, events.await("commercial_is_loaded").get("value"));
        Rx.publish("show_interstitial", "Host");
        events.await("show_interstitial_network");
        // Each earlier source was shown once, so the third request went to the network rather than
        // repeating a promo.
        assertEquals(1, events.named("show_hard_interstitial").size());
        assertEquals(1, events.named("show_promo_interstitial").size());

        // After a close the next one waits for interstitial_delay (30 s in am_project.txt).
        Rx.publish("interstitial_shown", "Network");
        Rx.publish("interstitial_closed", "Network");
        Rx.publish("interstitial_loaded", "Network");
        // 25 seconds after the close is short of the 30-second delay, so the request below shows
        // nothing and the network count stays at 1.
        time.advanceTimeBy(25, TimeUnit.SECONDS);
        Rx.publish("show_interstitial", "Host");
        events.run();
        assertEquals(1, events.named("show_interstitial_network").size());
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        // 25 + 5 = 30 seconds after the close, interstitial_after_time carries 30L, and the next
        // request shows the network interstitial a second time.
        assertEquals(30L, events.await("interstitial_after_time", 31).get("value"));
        Rx.publish("show_interstitial", "Host");
        events.await("show_interstitial_network", 2);

        Rx.publish("ad_disabled", "Host");
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        Rx.publish("show_interstitial", "Host");
        events.run();
        // After ad_disabled the request is dropped even with time advanced, so the count stays at
        // 2.
        assertEquals(2, events.named("show_interstitial_network").size());
    }
}
