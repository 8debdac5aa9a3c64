/*
 * Reads a bundled JSON asset once the first activity is created, keeps only the entries whose
 * video check passes, turns them into Promo objects and caches the list. Each time the wrapper is
 * created or the player activity returns, a random promo from that cached list is pushed into a
 * behavior subject that others observe. Two void events open the player activity, one marked
 * rewarded, once promos have been announced and an activity has resumed, and only until an
 * ad_disabled event arrives. The static pipelines are built at class load; the instance hooks only
 * trigger selection.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

@SuppressWarnings("WeakerAccess")
public final class HardPromo extends Wrapper {
    public static final String PROMO_VIDEO_JSON = "promo_video.json";
    private static final String TAG = "SSDLOG-HardPromo";
    /**
     * Seeded with null, so a subscriber gets null at once until the first promo is chosen.
     */
    private static BehaviorSubject<HardPromo.Promo> promoSubject = BehaviorSubject.create((HardPromo.Promo) null);
    public static Observable<Promo> randomPromoObservable = promoSubject.asObservable();
    private RxBridge rxBridge = new RxBridge();
    /**
     * take(1) means only the first created activity loads promos, and cache() replays that result
     * to every later selectRandomPromo call, so the file is read once. Any error ends the stream
     * empty, and no promo is ever published.
     */
    private static Observable<List<Promo>> promoListObservable =
            Rx.subscribeToLifecycle("activity_on_create")
                    .take(1)
                    .concatMap(HardPromo::loadPromos)
                    .onErrorResumeNext(Observable.empty())
                    .doOnNext(HardPromo::publishPromoAvailable)
                    .cache();
    static {
        // Subscribed at class load, before any wrapper instance exists; these subscriptions are
        // never released.
        subscribePlayer(Rx.subscribeVoid("show_hard_interstitial"), false);
        subscribePlayer(Rx.subscribeVoid("show_hard_rewarded"), true);
    }
    /**
     * toList gathers every promo into one list; grouping on emptiness lets skipUnmatchedGroup pass
     * a non-empty list and turn an empty one into a logged completion.
     */
    static Observable<List<Promo>> loadPromos(Activity activity) {
        Observable<String> fileContentObservable = RxUtils.Assets.getFileContent(activity, PROMO_VIDEO_JSON);
        return fileContentObservable.concatMap(HardPromo::promoArrayFrom)
                .concatMap(promoArray -> promosOf(activity, promoArray))
                .flatMap(HardPromo::createPromo).toList()
                .groupBy(HardPromo::isNotEmpty)
                .concatMap(HardPromo::skipUnmatchedGroup);
    }


    /**
     * Malformed JSON throws here; fromCallable turns that into an error, which the
     * onErrorResumeNext in promoListObservable swallows.
     */
    static JSONArray promoArrayOf(final String fileContent) throws Exception {
        return new JSONObject(fileContent).optJSONArray("promo");
    }
    static Observable<JSONArray> promoArrayFrom(final String fileContent) {
        return Observable.fromCallable(() -> promoArrayOf(fileContent));
    }
    static Observable<JSONObject> promosOf(Activity activity, JSONArray array) {
        // optJSONObject gives null for entries that are not objects; those are skipped.
        return Observable.range(0, array.length())
                .map(array::optJSONObject)
                .filter(jsonObject -> jsonObject != null)
                .concatMap(jsonObject -> videoPromoOf(activity,jsonObject));
    }
    static Observable<JSONObject> videoPromoOf(Activity activity, JSONObject jsonObject) {
        // Entries whose check emits false are dropped; a true result is swapped back for the
        // original JSON object.
        return RxUtils.MediaPlayer.videoExist(activity, jsonObject.optString("video"))
                .filter(HardPromo::passThrough)
                .doOnNext(e -> logVideo(jsonObject, e))
                .map(e -> keepJson(jsonObject, e));
    }
    static Boolean passThrough(Boolean e) {
        return e;
    }
    static void logVideo(JSONObject jsonObject, Boolean e) {
        Logger.v(TAG, "video: " + jsonObject.optString("video"));
    }
    static JSONObject keepJson(JSONObject jsonObject, Boolean e) {
        return jsonObject;
    }
    static Observable<Promo> createPromo(JSONObject jsonObject) {
        // Each promo is built on the computation scheduler inside flatMap, so the list order can
        // differ from the file order.
        return Observable.just(new Promo())
                .subscribeOn(Schedulers.computation())
                .doOnNext(promo -> setVideo(jsonObject, promo))
                .doOnNext(promo -> setInterstitial(jsonObject, promo))
                .doOnNext(promo -> setMarketUrl(jsonObject, promo));
    }
    static void setVideo(JSONObject jsonObject, Promo promo) {
        // optString yields an empty string for a missing key rather than null.
        promo.video = jsonObject.optString("video");
    }
    static void setInterstitial(JSONObject jsonObject, Promo promo) {
        promo.interstitial = jsonObject.optString("interstitial");
    }
    static void setMarketUrl(JSONObject jsonObject, Promo promo) {
        promo.market_url = jsonObject.optString("market_url");
    }
    static Boolean isNotEmpty(List list) {
        return list.size() != 0;
    }

    // Lets the promo list through only when it is not empty
    static Observable<List<Promo>> skipUnmatchedGroup(GroupedObservable<Boolean, List<Promo>> observable) {
        if (observable.getKey()) {
            return observable;
        }
        return Observable.<List<Promo>>empty()
                .doOnCompleted(HardPromo::logCantResolve);
    }

    static void logCantResolve() {
        Logger.e(TAG, "Can't resolve promo");
    }

    static void publishPromoAvailable(List list) {
        // subscribePlayer waits on this event, so no player opens before a non-empty list is
        // loaded.
        Rx.publish("hard_promo_available", TAG);
    }

    static Object combineVoids(Void e1, Void e2) {
        return null;
    }

    static Pair playerIntent(Object ign, Activity a) {
        return Pair.create(a, new Intent(a, PlayerActivity.class));
    }

    static void subscribePlayer(Observable<Void> observable, boolean rewarded) {
        // withLatestFrom drops show requests that arrive before promos are available or before any
        // resume, and pairs each later one with the most recently resumed activity.
        observable.takeUntil(Rx.subscribeVoid("ad_disabled"))
        .withLatestFrom(Rx.subscribeVoid("hard_promo_available"), HardPromo::combineVoids)
        .withLatestFrom(Rx.subscribeToLifecycle("activity_on_resume"), HardPromo::playerIntent)
        .subscribe(contextIntent -> startPlayer(contextIntent, rewarded), Throwable::printStackTrace);
    }

    static void startPlayer(Pair contextIntent, boolean rewarded) {
        Bundle b = new Bundle();
        // The flag travels in a nested Bundle stored under the "Bundle" extra.
        b.putBoolean("rewarded", rewarded);
        ((Intent) contextIntent.second).putExtra("Bundle", b);
        ((Activity) contextIntent.first).startActivityForResult((Intent) contextIntent.second,
                RxBridge.PLAYER_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle state)
    {
        rxBridge.selectRandomPromo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After each player run, another random promo is published for the next show.
        if (requestCode == RxBridge.PLAYER_ACTIVITY_REQUEST_CODE) rxBridge.selectRandomPromo();
    }

    public static class Promo {
        public String video;
        String interstitial;
        String market_url;
    }

    class RxBridge {
        final static int PLAYER_ACTIVITY_REQUEST_CODE = 228;

        void selectRandomPromo()
        {
            // Each call adds a fresh subscription; it emits at once if the list is already cached,
            // otherwise when loading finishes.
            promoListObservable.concatMap(HardPromo.RxBridge.this::randomPromoFrom)
                    .subscribe(HardPromo.RxBridge.this::publishRandomPromo);
        }

        Observable<Promo> randomPromoFrom(List<Promo> promoList)
        {
            // Only the first value from randomIntObservable is used as a list index, so one promo
            // is published per call.
            return RxUtils.randomIntObservable(promoList.size()).take(1)
                    .map(promoList::get);
        }

        void publishRandomPromo(Promo promo)
        {
            promoSubject.onNext(promo);
        }
    }
}
