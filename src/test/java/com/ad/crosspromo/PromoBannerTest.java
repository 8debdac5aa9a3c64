package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ad.crosspromo.server.CrossPromoServer;
import com.ad.example.Events;
import com.ad.example.Example;
import com.ad.example.ExampleHost;
import com.ad.wrapper.Rx;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PromoBannerTest {

    @Test
    public void theBannerShowsTheCachedImageAndOpensTheMarket() throws Exception {
        Events events = new Events(null);
        try (CrossPromoServer server = Example.startServer()) {
            ExampleHost host = Example.startHost(server);
            events.await("promo_banner_available");
            Rx.publish("show_promo_banner", "Host");
            WebView banner = (WebView) events.await("promo_banner_loaded").get("value");
            events.run();

            assertSame(((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0), banner.getParent());
            String url = shadowOf(banner).getLastLoadedUrl();
            String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf("hash.png"));
            File cache = Example.cache(host);
            assertEquals("file://" + cache + "/" + name + "hash.png", url);
            assertEquals(640, banner.getLayoutParams().width);
            assertEquals(100, banner.getLayoutParams().height);
            events.until(() -> server.requests().contains("GET /imp/" + name), () -> server.requests().toString());

            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            Intent market = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.example." + name, market.getDataString());
            events.until(() -> server.requests().contains("GET /click/" + name), () -> server.requests().toString());

            // Both banners weigh 1, so repeated draws give both of them.
            Set<String> drawn = new HashSet<>();
            events.until(() -> {
                drawn.addAll(Trenshot.getBannerJson().map(ad -> ad.optString("banner_hash")).toList().toBlocking().single());
                return drawn.size() == 2;
            }, drawn::toString);
        }
    }
}
