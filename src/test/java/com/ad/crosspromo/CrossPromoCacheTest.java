package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.ad.example.Events;
import com.ad.example.Example;
import com.ad.example.ExampleHost;
import com.ad.wrapper.Rx;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoCacheTest {
    private final TestScheduler time = new TestScheduler();

    @After
    public void resetHooks() {
        RxJavaHooks.reset();
    }

    @Test
    public void savedAdsServeTheNextStartWithoutServerPickedByWeight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cache = Example.cache(app);
        for (String banner : new String[]{"saved1", "saved2"}) {
            Files.write(new File(cache, banner + ".png").toPath(), banner.getBytes("UTF-8"));
        }
        app.getSharedPreferences("promo", 0).edit().putString("cache", "{\"interstitial\": [], \"video\": [], \"banners\": ["
                + "{\"img\": \"saved1.png\", \"banner_hash\": \"saved1\", \"weight\": 1, \"w\": 320, \"h\": 50},"
                + "{\"img\": \"saved2.png\", \"banner_hash\": \"saved2\", \"weight\": 1, \"w\": 320, \"h\": 50}]}").commit();
        RxJavaHooks.setOnComputationScheduler(s -> time);
        RxJavaHooks.setOnIOScheduler(s -> time);
        Events events = new Events(time);
        Robolectric.buildActivity(ExampleHost.class).setup();
        events.await("promo_banner_available");

        Set<String> shown = new TreeSet<>();
        for (int i = 1; i <= 40; i++) {
            Rx.publish("show_promo_banner", "Host");
            String url = shadowOf((WebView) events.await("promo_banner_loaded", i).get("value")).getLastLoadedUrl();
            shown.add(url.substring(url.lastIndexOf('/') + 1));
        }
        assertEquals("[saved1.png, saved2.png]", shown.toString());

        Rx.publish("ad_disabled", "Host");
        Rx.publish("show_promo_banner", "Host");
        time.advanceTimeBy(1, TimeUnit.MINUTES);
        events.run();
        assertEquals(40, events.named("promo_banner_loaded").size());
    }
}
