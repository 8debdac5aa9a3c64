package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.ad.crosspromo.server.CrossPromoServer;
import com.ad.example.Events;
import com.ad.example.Example;
import com.ad.example.ExampleHost;
import com.ad.wrapper.Rx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoRewardedScreenTest {

    @Test
    public void theRewardedPromoVideoEndsInTheReward() throws Exception {
        Events events = new Events(null);
        try (CrossPromoServer server = Example.startServer()) {
            ExampleHost host = Example.startHost(server);
            events.await("promo_video_available");
            Rx.publish("show_rewarded", "Host");
            events.await("show_promo_rewarded");
            events.run();
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertTrue(intent.getBundleExtra("Bundle").getBoolean("rewarded"));

            VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            events.await("promo_rewarded_shown");
            VideoView video = screen.findViewById(R.id.video_view);
            assertTrue(shadowOf(video).getVideoURIString().endsWith("/video1hash.mp4"));
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            screen.findViewById(R.id.close_cross_image).performClick();
            assertEquals(3, events.await("rewarded_rewarded").get("value"));
            events.await("promo_rewarded_closed");
            assertTrue(screen.isFinishing());
        }
    }
}
