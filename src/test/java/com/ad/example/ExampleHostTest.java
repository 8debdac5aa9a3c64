/*
 * Checks that setting up ExampleHost under Robolectric publishes the app settings with rewarded
 * on. It also checks for a rewarded network load and the forwarded onCreate and onResume, each of
 * those three carrying the activity as its value.
 */
package com.ad.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

    @Test
    public void startingTheHostPublishesTheStartEvents() {
        // Built before the activity is set up, so the events published during setup() come after
        // it.
        Events events = new Events(null);
        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();

        // optString turns the true that appJson stored into the string "true".
        assertEquals("true", ((JSONObject) events.await("app_json").get("value"))
                .optJSONObject("crosspromo_parameters").optString("rewarded"));
        assertSame(host, events.await("load_rewarded_network").get("value"));
        assertSame(host, events.await("activity_on_create").get("value"));
        assertSame(host, events.await("activity_on_resume").get("value"));
    }
}
