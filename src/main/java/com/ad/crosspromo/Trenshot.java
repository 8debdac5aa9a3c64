/*
 * Keeps a local catalog of cross-promo banner and video ads, syncs it with a remote server, and
 * caches both the JSON list and its media files. syncCache builds two BehaviorSubjects that the
 * other methods share: cached holds the catalog restored from SharedPreferences, and synced holds
 * the catalog rebuilt from the current server response. It posts device details to the configured
 * URL and retries until that succeeds. It then downloads any ad media missing from the cache
 * directory and adds each ad to synced once its files are present. After their seed value, changes
 * to either subject check for a ready banner and video and publish one availability event per
 * kind.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.os.Build;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.ad.wrapper.Rx;
import com.ssd.ssdconfigsparser.BuildsParser;
import com.ssd.utils.HashHelper;
import com.ssd.utils.Logger;
import com.ssd.utils.info.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * All state is static, so each syncCache call replaces the subjects, parameters and cache path
 * that every other method reads.
 */
final class Trenshot {

    static final String BANNER_HASH = "banner_hash";
    private static final String TAG = "Rx Trenshot";
    private static final String PROMO = "promo";
    private static final String CACHE = "cache";
    private static final String INTERSTITIAL = "interstitial";
    private static final String BANNERS = "banners";
    private static final String VIDEO = "video";
    private static final String STANDARD = "standard";
    private static final String REWARDED = "rewarded";
    private static final String WEIGHT = "weight";
    /**
     * Directory for downloaded media, set by syncCache; checkExists and requireInCache need it set
     * first.
     */
    private static File cachePath;
    private static BehaviorSubject<JSONObject> cached, synced;
    /**
     * Cached, so the zip and every getAdRecords call reuse one parameters object; it emits nothing
     * when the component lacks crosspromo_parameters, and then no request is sent.
     */
    private static Observable<JSONObject> promoParameters;

    static void syncCache(Activity activity, JSONObject component, boolean isStandard) {
        // Falls back to the internal cache directory when external storage is unavailable.
        cachePath = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        // Runs synchronously on the calling thread, so both subjects exist before the merge below
        // subscribes to them.
        Observable.fromCallable(() -> createEmptyResponse())
                .subscribe(response -> cacheEmptyResponse(response));
        promoParameters = Observable.just(component.optJSONObject("crosspromo_parameters"))
                .filter(params -> isObjectPresent(params)).cache();
        // Labels each change of either subject after its seed; share lets the banner and video
        // checks below use one subscription.
        Observable<String> syncRequested = Observable.merge(
                cached.skip(1).map(cache -> cacheName(cache)),
                synced.skip(1).map(sync -> syncName(sync)))
                .share();
        // A label passes only when a banner with all media on disk can be drawn; take(1) publishes
        // just the first success, e.g. "Rx Trenshot@Cache" if the restored catalog already has a
        // ready banner.
        syncRequested.flatMap(place -> bannerPlaces(place)).take(1)
                .subscribe(banner -> publishBannerAvailable(banner));
        syncRequested.flatMap(place -> interstitialPlaces(place)).take(1)
                .subscribe(video -> publishVideoAvailable(video));
        // A missing preference reads as null and is dropped; otherwise the parsed catalog goes
        // into cached and triggers the availability checks.
        Observable.fromCallable(() -> readCache(activity)).subscribeOn(Schedulers.io())
                .filter(cache -> isStringPresent(cache))
                .flatMap(cacheString -> parseCache(cacheString)).subscribe(cache -> onCacheParsed(cache));
        synced.skip(1).onBackpressureBuffer().subscribeOn(Schedulers.io()).subscribe(sync -> saveCache(activity, sync));
        // Request body holds the app id, the SHA-1 of the Android id, "v", the OS release, type 0,
        // and ad_size 0 for standard or 1 otherwise. When the sync completes, resetCached empties
        // the restored catalog so later lookups use only synced; errors are logged.
        Observable.zip(promoParameters.map(params -> urlOf(params)),
                Observable.fromCallable(() -> new JSONObject().put("app_id", BuildsParser.getInstance(activity).getInnerId())
                        .put("device_id", HashHelper.SHA1(DeviceInfo.getAndroidId(activity))).put("v", "2.1.1")
                        .put("os", Build.VERSION.RELEASE).put("type", 0)
                        .put("ad_size", isStandard ? 0 : 1)).map(params -> params.toString()).subscribeOn(Schedulers.io()),
                (url, params) -> new Pair<>(url, params)).concatMap(pair -> postAndRetry(pair))
                .concatMap(result -> parseJson(result)).concatMap(json -> syncAds(json))
                .toCompletable().subscribe(() -> resetCached(), error -> Logger.e(TAG, "Error", error));
    }

    /**
     * Label for changes coming from synced; the argument is ignored.
     */
    private static String syncName(JSONObject sync) {
        return "Sync";
    }

    private static String cacheName(JSONObject jsonObject) {
        return "Cache";
    }

    /**
     * An empty object counts as a change too, so this re-runs the availability checks against
     * synced.
     */
    static void resetCached() {
        cached.onNext(new JSONObject());
    }

    /**
     * Seed catalog whose empty arrays syncAds later appends to.
     */
    static JSONObject createEmptyResponse() throws Exception {
        return new JSONObject().put(INTERSTITIAL, new JSONArray()).put(BANNERS, new JSONArray())
                .put(VIDEO, new JSONArray());
    }

    private static String urlOf(JSONObject parameters) {
        return parameters.optString("url");
    }

    private static Boolean isObjectPresent(JSONObject params) {
        return params != null;
    }

    /**
     * Both subjects start with the same object instance.
     */
    static void cacheEmptyResponse(JSONObject cache) {
        synced = BehaviorSubject.create(cache);
        Trenshot.cached = BehaviorSubject.create(cache);
    }

    private static void publishBannerAvailable(String banner) {
        Rx.publish("promo_banner_available", TAG + "@" + banner);
    }

    /**
     * Emits the place for an available banner draw, nothing when none is ready.
     */
    private static Observable<String> bannerPlaces(String place) {
        return getBannerJson().map(banner -> place);
    }

    private static void onCacheParsed(JSONObject cache) {
        Trenshot.cached.onNext(cache);
    }

    private static Observable<JSONObject> parseCache(String cache) {
        return Observable.fromCallable(() -> new JSONObject(cache));
    }

    private static Boolean isStringPresent(String cache) {
        return cache != null;
    }

    /**
     * Returns null when nothing has been saved yet.
     */
    private static String readCache(Activity activity) throws Exception {
        return activity.getSharedPreferences(PROMO, 0).getString(CACHE, null);
    }

    /**
     * Stores the subject's current value rather than the argument.
     */
    private static void saveCache(Activity activity, JSONObject sync) {
        activity.getSharedPreferences(PROMO, 0).edit().putString(CACHE, synced.getValue().toString()).apply();
    }

    private static void publishVideoAvailable(String video) {
        Rx.publish("promo_video_available", TAG + "@" + video);
    }

    private static Observable<String> interstitialPlaces(String place) {
        return getInterstitialJson().map(interstitial -> place);
    }

    /**
     * Each ad is appended to synced's array for its type only after all its media downloads
     * complete. Re-emitting synced then saves it and reruns the availability checks.
     */
    private static Observable syncAds(JSONObject json) {
        return getAdRecords(json).flatMap(record -> parseAdRecord(record.first, record.second)
                .subscribeOn(Schedulers.computation()).flatMap(ad -> downloadWithCacheCheck(ad)
                        .toObservable()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> {
                    synced.getValue().optJSONArray(record.first).put(record.second);
                    synced.onNext(synced.getValue());
                }));
    }

    /**
     * Yields (type, ad) pairs for each ad type named in the parameters, with "standard" reading
     * the "banners" array and "rewarded" reading "video". For example, parameters with standard
     * and interstitial give pairs from the response's banners and interstitial arrays.
     */
    private static Observable<Pair<String, JSONObject>> getAdRecords(JSONObject json) {
        return promoParameters.concatMap(parameters -> Observable.just(STANDARD, INTERSTITIAL, VIDEO, REWARDED)
                        .filter(type -> parameters.has(type)))
                .map(type -> adTypeMap(type))
                .map(parsedType -> parsedType.equals(REWARDED) ? VIDEO : parsedType)
                .flatMap(type -> Observable.just(json.optJSONArray(type)).flatMap(array -> Observable
                        .range(0, array.length()).map(index -> array.optJSONObject(index)))
                        .map(jsonObject -> Pair.create(type, jsonObject)));
    }

    /**
     * Lists one ad's media as (url, hash) pairs. The image comes first, keyed by icon_hash for
     * video ads or banner_hash otherwise, then each entry of an optional videos array.
     */
    private static Observable<Pair<String, String>> parseAdRecord(String type, JSONObject jsonObject) {
        return Observable.just(Pair.create(jsonObject.optString("img"),
                type.equals(VIDEO) ? jsonObject.optString("icon_hash") : jsonObject.optString(BANNER_HASH)))
                .concatWith(Observable.just(jsonObject.optJSONArray("videos"))
                        .filter(videos -> isArrayPresent(videos))
                        .flatMap(videos -> Observable.range(0, videos.length()).map(index -> videos.optJSONObject(index)))
                        .map(video -> Pair.create(video.optString("video_url"), video.optString("video_hash"))));
    }

    private static Boolean isArrayPresent(JSONArray videos) {
        return videos != null;
    }

    /**
     * Downloads to the hash-named cache file only when checkExists reports it missing, and
     * completes at once otherwise.
     */
    private static Completable downloadWithCacheCheck(Pair<String, String> ad) {
        return checkExists(ad).toObservable().filter(result -> !result.second)
                .flatMapCompletable(result -> RxUtils.Network.download(ad.first, result.first))
                .toCompletable();
    }

    static Observable<JSONObject> getInterstitialJson() {
        return getAdArray(VIDEO).concatMap(interstitials -> getRandomAd(interstitials, VIDEO));
    }

    static Observable<JSONObject> getBannerJson() {
        return getAdArray(BANNERS).concatMap(banners -> getRandomAd(banners, BANNERS));
    }

    /**
     * Checks synced before cached and copies the first non-empty array of the type; emits nothing
     * if neither has one.
     */
    private static Observable<JSONArray> getAdArray(String type) {
        return Observable.just(synced.getValue(), cached.getValue())
                .map(cache -> cache.optJSONArray(type)).filter(array -> isNonEmpty(array))
                .take(1).flatMap(array -> Observable.range(0, array.length()).map(index -> array.opt(index))
                        .collect(() -> new JSONArray(), (target, ads) -> target.put(ads)))
                .subscribeOn(Schedulers.computation());
    }

    private static Boolean isNonEmpty(JSONArray ads) {
        return ads != null && ads.length() != 0;
    }

    /**
     * The draw is the sum of weights times Math.random(). With weights 2, 3, 5 and a draw of 4.0,
     * the remainder is 2.0 after the first ad and -1.0 after the second, so the second is picked.
     * If all weights are zero, the last ad is picked. The pick is emitted only when every one of
     * its media files is on disk; otherwise nothing is emitted and no other ad is tried.
     */
    private static Observable<JSONObject> getRandomAd(JSONArray adArray, String type) {
        return Observable.range(0, adArray.length()).map(i -> adArray.optJSONObject(i))
                .reduce(0, (sum, ad) -> sum + ad.optInt(WEIGHT))
                .map(sum -> sum * Math.random()).map(random -> BehaviorSubject.create(random))
                .concatMap(random -> {
                    // The subject serves only as a mutable holder for the remaining draw, which
                    // each ad lowers by its weight before takeUntil tests it; the ad that takes it
                    // below zero is picked.
                    return Observable.range(0, adArray.length()).map(i -> adArray.optJSONObject(i))
                            .takeUntil(ad -> random.getValue() < 0)
                            .doOnNext(ad -> random.onNext(random.getValue() - ad.optInt(WEIGHT))).last();
                }).flatMap(ad -> parseAdRecord(type, ad).flatMapSingle(pair -> checkExists(pair))
                        .all(pair -> pair.second).filter(allExist -> allExist).map(allExist -> ad));
    }

    /**
     * Names the file as hash plus the URL's extension, e.g. hash "abc" with a URL ending
     * "clip.mp4" gives cachePath/abc.mp4, and pairs it with whether that file exists.
     */
    static Single<Pair<File, Boolean>> checkExists(Pair<String, String> media) {
        return Single.just(MimeTypeMap.getFileExtensionFromUrl(media.first))
                .map(extension -> media.second + "." + extension)
                .map(fileName -> new File(cachePath, fileName))
                .flatMap(file -> Single.fromCallable(() -> requireInCache(file)))
                .map(file -> new Pair<>(file, file.exists()));
    }

    /**
     * Compares canonical paths, so a hash containing separators or ".." that resolves outside
     * cachePath fails the Single with IOException.
     */
    private static File requireInCache(File file) throws IOException {
        String base = cachePath.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Media file outside cache directory: " + file.getName());
        }
        return file;
    }

    /**
     * After every error, waits one second, logs the attempt number and subscribes to the POST
     * again; the count is bounded only by Integer.MAX_VALUE.
     */
    static Observable<String> postAndRetry(Pair<String, String> urlAndJson) {
        return RxUtils.Network.POST(urlAndJson.first, urlAndJson.second)
                .retryWhen(errors -> errors.zipWith(Observable.range(1, Integer.MAX_VALUE), (error, retry) -> retry)
                        .concatMap(retry -> Observable.timer(1000, TimeUnit.MILLISECONDS).doOnNext(r -> Logger.w("Rx", "Retry: " + retry))));
    }

    static Observable<JSONObject> parseJson(String result) {
        return Observable.fromCallable(() -> new JSONObject(result));
    }

    /**
     * Response arrays use "banners" where the parameters say "standard".
     */
    private static String adTypeMap(String type) {
        return type.equals(STANDARD) ? BANNERS : type;
    }

}
