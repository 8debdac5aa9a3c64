package com.ad.crosspromo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.ad.crosspromo.server.CrossPromoServer;
import com.ad.example.Events;
import com.ad.example.Example;
import com.ad.example.ExampleHost;
import com.ssd.utils.HashHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoSyncTest {

    @Test
    public void theHostSyncsTheAdsIntoItsCache() throws Exception {
        Events events = new Events(null);
        try (CrossPromoServer server = Example.startServer()) {
            ExampleHost host = Example.startHost(server);
            events.await("promo_banner_available");
            events.await("promo_video_available");

            String sync = server.requests().get(0);
            assertTrue(sync, sync.startsWith("POST /sync "));
            JSONObject body = new JSONObject(sync.substring("POST /sync ".length()));
            assertEquals("com.ad.crosspromo", body.getString("app_id"));
            assertEquals(HashHelper.SHA1("example-android-id"), body.getString("device_id"));
            assertEquals("2.1.1", body.getString("v"));
            assertEquals(Build.VERSION.RELEASE, body.getString("os"));
            assertEquals(0, body.getInt("type"));
            assertEquals(0, body.getInt("ad_size"));

            File cache = Example.cache(host);
            for (String media : new String[]{"banner1hash.png", "banner2hash.png", "icon1hash.png", "video1hash.mp4"}) {
                assertArrayEquals(Example.media(media.replace("hash", "")), Files.readAllBytes(new File(cache, media).toPath()));
            }
            SharedPreferences promo = host.getSharedPreferences("promo", 0);
            events.until(() -> promo.getString("cache", "").contains("video1hash"), () -> "not saved: " + promo.getAll());
            JSONObject saved = new JSONObject(promo.getString("cache", null));
            assertEquals("banner2hash", saved.getJSONArray("banners").getJSONObject(1).getString("banner_hash"));
            assertEquals("icon1hash", saved.getJSONArray("video").getJSONObject(0).getString("icon_hash"));
        }
    }
}
