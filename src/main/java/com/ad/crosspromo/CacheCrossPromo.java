/*
 * Connects named app events to cross-promotion actions through Rx chains that the static
 * initializer sets up when the class loads. First, it runs a one-time cache sync once the
 * ad-enabled, banner-enable, activity-create and app JSON events have each fired. Then the first
 * created activity sets the cache directory, and banner requests build a WebView from banner JSON
 * and publish it. Interstitial and rewarded requests launch VideoActivity from the most recently
 * resumed activity. makeBannerWebView reads the static cache field, so a banner needs that first
 * onCreate to have run.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public final class CacheCrossPromo extends Wrapper {

    private static final String TAG = "Promo";
    /**
     * Null until the first onCreate; it uses the external cache directory, or the internal one
     * when external storage returns null.
     */
    private static File cache;

    static {

        // share() multicasts one upstream subscription to every chain that stops on it through
        // takeUntil.
        Observable<Void> adDisabled =
                Rx.subscribeVoid("ad_disabled")
                .share();

        // Used through withLatestFrom, so show requests that arrive before any activity has
        // resumed are dropped.
        Observable<Activity> onResume =
                Rx.subscribe("activity_on_resume", Activity.class)
                .share();

        // Shared because both the cache-sync zip and the cache-directory chain subscribe to it.
        Observable<Activity> onCreate =
                Rx.subscribeToLifecycle("activity_on_create")
                .share();

        // Reads the "value" entry as a Boolean and stops emitting once ads are disabled.
        Observable<Boolean> bannerEnable =
                Rx.subscribe("banner_enable")
                .takeUntil(adDisabled)
                .map(x -> x.get("value"))
                .cast(Boolean.class);

        // Cache sync:
        Observable.zip(
                Rx.subscribeVoid("ad_enabled"),
                bannerEnable,
                onCreate,
                Rx.subscribe("app_json", JSONObject.class),
                (trigger, isStandardBanner, context, appJson) -> {
                    // zip pairs the first emission of each of the four streams (take(1) follows).
                    // It packs them into a map, and the subscriber casts them back out.
                    Map<String, Object> map = new HashMap<>();
                    map.put("isStandardBanner", isStandardBanner);
                    map.put("context", context);
                    map.put("appJson", appJson);
                    return map;
                })
            .take(1)
            .subscribe(
                    map -> Trenshot.syncCache(
                            (Activity) map.get("context"),
                            (JSONObject) map.get("appJson"),
                            (Boolean) map.get("isStandardBanner")
                    ),
                    e -> {});

        // Set actual cache directory when app is created:
        onCreate
                .take(1)
                .map(context -> context.getExternalCacheDir() != null ?
                        context.getExternalCacheDir() :
                        context.getCacheDir())
                .subscribe(path -> cache = path);

        // Load the banner data, build the banner view and publish it:
        Observable
                .combineLatest(
                        Rx.subscribeVoid("show_promo_banner"),
                        Rx.subscribeVoid("promo_banner_available").take(1),
                        (p1, p2) -> Trenshot.getBannerJson()
                )
                .flatMap(o -> o)
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(
                        onResume,
                        (jo, context) -> makeBannerWebView(jo, context))
                .takeUntil(adDisabled)
                .subscribe(
                        v -> Rx.publish("promo_banner_loaded", TAG, "value", v),
                        e -> {}
                );

        // Show the video activity as a plain interstitial:
        Rx.subscribeVoid("show_promo_interstitial")
                .withLatestFrom(
                        onResume,
                        (trigger, context) -> Pair.create(context, new Intent(context, VideoActivity.class))
                )
                .takeUntil(adDisabled)
                .subscribe(
                        pair -> {
                            // The flag travels inside a Bundle stored under the extra key
                            // "Bundle", not as a top-level extra.
                            Bundle b = new Bundle();
                            b.putBoolean("rewarded", false);
                            pair.second.putExtra("Bundle", b);
                            pair.first.startActivity(pair.second);
                        },
                        e -> {}
                );

        // Show the video activity as a rewarded video:
        Rx.subscribeVoid("show_promo_rewarded")
                .withLatestFrom(
                        onResume,
                        (v, context) -> Pair.create(context, new Intent(context, VideoActivity.class))
                )
                .subscribe(
                        pair -> {
                            // Same launch shape with rewarded true; unlike the interstitial chain,
                            // this one has no takeUntil on ad_disabled.
                            Bundle b = new Bundle();
                            b.putBoolean("rewarded", true);
                            pair.second.putExtra("Bundle", b);
                            pair.first.startActivity(pair.second);
                        },
                        e -> {}
                );
    }

    /**
     * Runs on the main thread (observeOn precedes it) because it creates a View; JSON fields
     * missing from jo come back as empty strings or 0.
     */
    static WebView makeBannerWebView(JSONObject jo, final Activity context) {
        final String marketUrl = jo.optString("market_url");
        final String clickStatUrl = jo.optString("click_stat");
        final WebView webView = new WebView(context);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        String url = String.format(
                "file://%s/%s.%s",
                cache.toString(),
                jo.optString("banner_hash"),
                MimeTypeMap.getFileExtensionFromUrl(jo.optString("img"))
        );
        webView.loadUrl(url);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch opens the store URL and sends the click stat. Returning
                // false leaves the event unconsumed, so the WebView still receives it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    context.startActivity(intent);
                    RxUtils.Network.get(clickStatUrl);
                }
                return false;
            }
        });
        // The impression stat is requested once for each view built, when the view is built rather
        // than when it is shown.
        RxUtils.Network.get(jo.optString("imp_stat"));

        // Width and height are in dp; for example, w=320 at density 2.0 gives 640 px.
        int currentBannerWidth = toPixelUnits(jo.optInt("w"), context);
        int currentBannerHeight = toPixelUnits(jo.optInt("h"), context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                currentBannerWidth, currentBannerHeight
        );

        webView.setLayoutParams(lp);

        return webView;
    }

    private static int toPixelUnits(int dipUnit, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 50 dp at density 1.5 gives 75.
        return Math.round(dipUnit * density);
    }

}
