package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ad.crosspromo.server.CrossPromoServer;
import com.ad.example.Events;
import com.ad.example.Example;
import com.ad.example.ExampleHost;
import com.ad.wrapper.Rx;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoInterstitialScreenTest {

    @Test
    public void theInterstitialPlaysTheCachedVideoThenShowsTheAdUntilClosed() throws Exception {
        Events events = new Events(null);
        try (CrossPromoServer server = Example.startServer()) {
            ExampleHost host = Example.startHost(server);
            events.await("promo_video_available");
            Rx.publish("show_interstitial", "Host");
            events.await("show_promo_interstitial");
            events.run();
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
            assertFalse(intent.getBundleExtra("Bundle").getBoolean("rewarded"));

            VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            events.await("promo_interstitial_shown");
            VideoView video = screen.findViewById(R.id.video_view);
            File cache = Example.cache(host);
            assertEquals(Uri.fromFile(new File(cache, "video1hash.mp4")).toString(), shadowOf(video).getVideoURIString());
            events.until(() -> server.requests().contains("GET /imp/video1"), () -> server.requests().toString());

            MediaPlayer player = new MediaPlayer();
            shadowOf(video).getOnPreparedListener().onPrepared(player);
            ImageView sound = screen.findViewById(R.id.sound_button);
            sound.performClick();
            assertEquals(R.drawable.unmute_button, shadowOf(sound.getDrawable()).getCreatedFromResId());
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
            sound.performClick();
            assertEquals(R.drawable.mute_button, shadowOf(sound.getDrawable()).getCreatedFromResId());
            assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

            shadowOf(video).getOnCompletionListener().onCompletion(player);
            screen.findViewById(R.id.imageView).performClick();
            assertEquals("market://details?id=com.example.video1", shadowOf(screen).getNextStartedActivity().getDataString());
            events.until(() -> server.requests().contains("GET /click/video1"), () -> server.requests().toString());
            screen.findViewById(R.id.close_cross_image).performClick();
            events.await("promo_interstitial_closed");
            events.await("restart_timer");
            assertTrue(screen.isFinishing());
        }
    }
}
