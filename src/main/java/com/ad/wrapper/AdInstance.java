package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.crosspromo.CacheCrossPromo;
import com.ad.hardpromo.HardPromo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The start of the library. A host app creates it in its activity's onCreate and forwards that
 * activity's onCreate, onResume and onActivityResult to it.
 */
public class AdInstance {
    private static final String TAG = "AdInstance";

    public static boolean isCrossPromoInterstitialNeeded;
    public static boolean isCrossPromoVideoNeeded;
    public static boolean isCrossPromoRewardedNeeded;

    public Activity currentActivity;
    private final List<Wrapper> wrappers;

    public AdInstance(Activity activity, JSONObject appJson) {
        currentActivity = activity;
        JSONObject crossPromo = appJson.optJSONObject("crosspromo_parameters");
        if (crossPromo != null) {
            isCrossPromoInterstitialNeeded = crossPromo.optBoolean("interstitial");
            isCrossPromoVideoNeeded = crossPromo.optBoolean("video");
            isCrossPromoRewardedNeeded = crossPromo.optBoolean("rewarded");
        }
        wrappers = Arrays.asList(new CacheCrossPromo(), new HardPromo());
        AdManager.init(Wrapper.events);
        RewardedVideo.getInstance(this, activity).start();
        Rx.publish("app_json", TAG, Rx.VALUE, appJson);
    }

    public void onCreate(Bundle state) {
        for (Wrapper wrapper : wrappers) {
            wrapper.onCreate(state);
        }
        Rx.publish("activity_on_create", TAG, Rx.VALUE, currentActivity);
    }

    public void onResume() {
        Rx.publish("activity_on_resume", TAG, Rx.VALUE, currentActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Wrapper wrapper : wrappers) {
            wrapper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
