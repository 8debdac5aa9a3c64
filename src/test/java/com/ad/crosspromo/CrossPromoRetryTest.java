package com.ad.crosspromo;

import com.ad.crosspromo.server.CrossPromoServer;
import com.ad.example.Events;
import com.ad.example.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoRetryTest {

    @Test
    public void aFailingServerIsAskedAgainUntilItAnswers() throws Exception {
        Events events = new Events(null);
        try (CrossPromoServer server = new CrossPromoServer()) {
            Example.startHost(server);
            events.until(() -> server.requests().size() >= 2, () -> server.requests().toString());
            Example.serveAds(server);
            events.await("promo_video_available");
        }
    }
}
