package com.ad.example;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ad.crosspromo.server.CrossPromoServer;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the host app with the cross-promo server stand-in, asking for the promo banner,
 * an interstitial and a rewarded video, printing every event on the bus. Run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The server stand-in, serving two banner ads, one video ad, their media and their stats. */
    public static CrossPromoServer startServer() throws Exception {
        return serveAds(new CrossPromoServer());
    }

    public static CrossPromoServer serveAds(CrossPromoServer server) throws IOException {
        for (String media : new String[]{"banner1.png", "banner2.png", "icon1.png", "video1.mp4"}) {
            server.answer("/media/" + media, media(media));
        }
        for (String ad : new String[]{"banner1", "banner2", "video1"}) {
            server.answer("/imp/" + ad, "ok").answer("/click/" + ad, "ok");
        }
        return server.answer("/sync", "{\"interstitial\": [], \"banners\": ["
                + banner(server, "banner1") + ", " + banner(server, "banner2") + "], \"video\": [{"
                + "\"img\": \"" + server.url("/media/icon1.png") + "\", \"icon_hash\": \"icon1hash\", "
                + "\"videos\": [{\"video_url\": \"" + server.url("/media/video1.mp4") + "\", \"video_hash\": \"video1hash\"}], "
                + ad(server, "video1") + "}]}");
    }

    /** The served media: an image of the example host for each image, placeholder bytes for the video. */
    public static byte[] media(String name) throws IOException {
        return name.endsWith(".png") ? Files.readAllBytes(Paths.get("src/test/res/drawable/promo_one_art.png"))
                : ("bytes of " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static String banner(CrossPromoServer server, String name) {
        return "{\"img\": \"" + server.url("/media/" + name + ".png") + "\", \"banner_hash\": \"" + name + "hash\", "
                + "\"w\": 320, \"h\": 50, " + ad(server, name) + "}";
    }

    private static String ad(CrossPromoServer server, String name) {
        return "\"weight\": 1, \"market_url\": \"market://details?id=com.example." + name + "\", "
                + "\"imp_stat\": \"" + server.url("/imp/" + name) + "\", \"click_stat\": \"" + server.url("/click/" + name) + "\"";
    }

    /** The folder the library caches its media in, as it chooses it. */
    public static File cache(Context context) {
        return context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
    }

    /** Starts the host on the server stand-in, as a device with an Android id. */
    public static ExampleHost startHost(CrossPromoServer server) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-android-id");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHost.class)
                .putExtra(ExampleHost.PROMO_URL, server.url("/sync"));
        return Robolectric.buildActivity(ExampleHost.class, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        Wrapper.events.subscribe(e -> System.out.println("event " + e.get("event") + " from " + e.get("tag")
                + (e.containsKey("value") ? ": " + e.get("value") : "")));
        Events events = new Events(null);
        try (CrossPromoServer server = startServer()) {
            startHost(server);
            events.await("promo_banner_available");
            events.await("promo_video_available");
            Rx.publish("show_promo_banner", "Example");
            events.await("promo_banner_loaded");
            Rx.publish("show_interstitial", "Example");
            events.await("show_promo_interstitial");
            Rx.publish("show_rewarded", "Example");
            events.await("show_promo_rewarded");
            System.out.println("server stand-in received: " + server.requests());
        }
    }
}
