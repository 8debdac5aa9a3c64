/*
 * Feeds repeated activity results with request code 228 so that HardPromo picks promos again and
 * again. It checks that only promo_one and promo_two ever appear, then that after ad_disabled
 * neither show request starts an activity.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ad.example.Events;
import com.ad.example.ExampleHost;
import com.ad.wrapper.Rx;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardPromoRulesTest {

    @Test
    public void aPromoWithoutItsVideoIsNeverPickedAndAdDisabledStopsShows() {
        Events events = new Events(null);
        Set<String> picked = new TreeSet<>();
        // skip(1) drops the first emitted promo; the TreeSet sorts and de-duplicates the video
        // names collected after it.
        HardPromo.randomPromoObservable.skip(1).subscribe(promo -> picked.add(promo.video));
        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
        events.await("hard_promo_available");
        // Thirty results give the observable many chances to emit, so the sorted set shows each
        // promo picked at least once.
        for (int i = 0; i < 30; i++) {
            shadowOf(host).callOnActivityResult(228, Activity.RESULT_OK, null);
        }
        events.run();
        assertEquals("[promo_one, promo_two]", picked.toString());

        Rx.publish("ad_disabled", "Host");
        Rx.publish("show_hard_interstitial", "Host");
        Rx.publish("show_rewarded", "Host");
        events.await("show_hard_rewarded");
        events.run();
        // No activity was started for result, so ad_disabled held back both the interstitial and
        // the rewarded show.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
