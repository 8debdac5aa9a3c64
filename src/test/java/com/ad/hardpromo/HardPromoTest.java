/*
 * Follows one rewarded hard promo from start to end. After the first pick, a show_rewarded request
 * makes the host start PlayerActivity for result, and the player plays the picked promo's raw
 * video. Completing and closing it grants 3 and finishes the player, and feeding the player's
 * result back to the host yields a second pick. A CopyOnWriteArrayList holds the picks, because
 * the observable appends to it while the test reads it.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import com.ad.crosspromo.R;
import com.ad.example.Events;
import com.ad.example.ExampleHost;
import com.ad.wrapper.Rx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HardPromoTest {

    @Test
    public void theHostsPromoPlaysAsRewardedAndTheNextIsPicked() {
        Events events = new Events(null);
        List<HardPromo.Promo> picked = new CopyOnWriteArrayList<>();
        HardPromo.randomPromoObservable.skip(1).subscribe(picked::add);
        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
        events.await("hard_promo_available");
        // Waits for one pick after the skipped first emission; picked.get(0) is then the promo the
        // player must play.
        events.until(() -> picked.size() == 1, picked::toString);

        Rx.publish("show_rewarded", "Host");
        events.await("show_hard_rewarded");
        events.run();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The launch uses request code 228, the same code HardPromoRulesTest feeds back to trigger
        // new picks, and carries a Bundle extra whose rewarded flag is true.
        assertEquals(228, started.requestCode);
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBundleExtra("Bundle").getBoolean("rewarded"));

        // The player is built from the very intent the host started, so it gets the same Bundle
        // extra.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        events.await("promo_rewarded_shown");
        VideoView video = player.findViewById(R.id.video_view);
        // The expected URI is the package's raw resource named by the promo's video field.
        assertEquals("android.resource://com.ad.crosspromo/raw/" + picked.get(0).video, shadowOf(video).getVideoURIString());
        // The video is completed by calling its completion listener directly, before the close
        // button is clicked.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        player.findViewById(R.id.close_cross_image).performClick();
        events.await("promo_rewarded_closed");
        assertEquals(3, events.await("rewarded_rewarded").get("value"));
        assertTrue(player.isFinishing());

        // Handing the player's result code to the host as the result for the started intent leads
        // to the second pick awaited next.
        shadowOf(host).receiveResult(started.intent, shadowOf(player).getResultCode(), null);
        events.until(() -> picked.size() == 2, picked::toString);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }
}
