/*
 * Decides when an interstitial ad may be shown and which source serves it, by wiring named events
 * into static BehaviorSubjects inside init, so nothing reacts until init has run. A seconds
 * counter, restarted by restart_timer, is compared with DELAY to give timerPassed. DELAY is read
 * once from an asset. timerPassed is combined with the network loaded flag and the latched promo
 * flags into isCommercialReady and isReady, and changes to these are published. A
 * show_interstitial request checks isReady, then picks network, promo or hard promo in that order.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;

class AdManager {
    public static final String RX = "Rx";

    private static final String TAG = "AdManager";
    /**
     * Default delay in seconds, since the counter it is compared with ticks once per second.
     */
    private static final long REGLAMENT_DELAY = 60;

    private static long DELAY = REGLAMENT_DELAY;

    /**
     * Set true by interstitial_loaded and false by interstitial_shown; whichever event came last
     * wins.
     */
    private static BehaviorSubject<Boolean> interstitialLoaded = BehaviorSubject.create(false);
    /**
     * Together with hardPromoAvailable, latched true at most once and never reset here.
     */
    private static BehaviorSubject<Boolean> promoInterstitialAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> hardPromoAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isCommercialReady = BehaviorSubject.create(false);
    /**
     * Starts at 0; each subscriber below skips that initial value so it reacts only to real ticks.
     */
    private static BehaviorSubject<Long> timer = BehaviorSubject.create(0L);
    /**
     * Starts true, so before any timer runs the delay does not block readiness.
     */
    private static BehaviorSubject<Boolean> timerPassed = BehaviorSubject.create(true);

    static void init(SerializedSubject<Map<String, Object>, Map<String, Object>> events) {

        // Answers a query with the loaded flag as it is at that moment.
        Rx.subscribe(events, "is_commercial_loaded")
                .subscribe(a -> Rx.publish(events, "commercial_is_loaded", TAG, "value", interstitialLoaded.getValue()));

        Observable
                .merge(Rx.subscribe("interstitial_loaded").map(v -> true),
                       Rx.subscribe("interstitial_shown").map(v -> false))
                .subscribe(l -> interstitialLoaded.onNext(l));
        Observable<Activity> activityObservable = Rx.subscribe(events, "activity_on_create")
                .map(m -> m.get("value"))
                .cast(Activity.class)
                .share();

        Observable<Void> adDisabled = Rx.subscribeVoid("ad_disabled").share();
        // Completing the timer makes later ticks ignored, so timerPassed freezes at its last
        // value.
        adDisabled.subscribe(b -> timer.onCompleted());

        // Only the first activity creation reads the delay; until it arrives, or when
        // am_project.txt is missing or broken, DELAY stays at the default.
        activityObservable
                .take(1)
                .concatMap(AdManager::getDelayFromAmProject)
                .doOnNext(d -> Logger.i(RX, "Interstitial delay: " + d))
                .subscribe(c -> DELAY = c,
                           e -> Logger.e(TAG, e));

        // The flag is checked when the event arrives, and take(1) latches the first match.
        Rx.subscribeVoid("promo_video_available")
                .filter(i -> AdInstance.isCrossPromoInterstitialNeeded)
                .take(1)
                .subscribe(i -> promoInterstitialAvailable.onNext(true));

        Rx.subscribeVoid("hard_promo_available")
                .filter(i -> AdInstance.isCrossPromoInterstitialNeeded)
                .take(1)
                .subscribe(i -> hardPromoAvailable.onNext(true));

        // The counter emits 0 at once after restart_timer, then 1, 2, and so on. With DELAY 60,
        // ticks 0..59 map to false and 60 maps to true. distinctUntilChanged forwards false once,
        // then true once.
        timer.skip(1)
                .map(t -> t >= DELAY)
                .distinctUntilChanged()
                .subscribe(b -> timerPassed.onNext(b));

        timer.skip(1)
                .subscribe(t -> Rx.publish(events, "interstitial_after_time", TAG, "value", t));
        timer.skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> Logger.v(RX, "timer: " + t),
                           e -> Logger.e(TAG, e));

        // Closing either kind of interstitial starts a new countdown.
        Observable
                .merge(Rx.subscribe(events, "interstitial_closed"),
                       Rx.subscribe(events, "promo_interstitial_closed"))
                .subscribe(x -> Rx.publish(events, "restart_timer", TAG));

        Observable<Void> shown = Observable
                .merge(Rx.subscribe(events, "interstitial_shown"),
                       Rx.subscribe(events, "promo_interstitial_shown"))
                .map(x -> null);
        // Showing clears timerPassed at once. The same shown stream also stops the counter,
        // leaving timer at its last tick.
        shown.subscribe(x -> timerPassed.onNext(false),
                        e -> Logger.e(TAG, e));

        // counts seconds from 0 after each restart until the next interstitial is shown
        Rx.subscribe(events, "restart_timer")
                .switchMap(x -> Observable.interval(1L, TimeUnit.SECONDS)
                        .startWith(-1L)
                        .map(t -> t + 1L)
                        .takeUntil(shown))
                .subscribe(t -> timer.onNext(t));

        // skip(1) drops the replayed initial false, so only values set by the combiner below are
        // published, and only when they change.
        isCommercialReady
                .skip(1)
                .distinctUntilChanged()
                .subscribe(ready -> Rx.publish("commercial_interstitial_ready", TAG, "value", ready));

        // All inputs are BehaviorSubjects, so this fires as soon as it is subscribed. skip(1)
        // drops that first result. The combiner writes both readiness subjects as a side effect.
        // Publishing is keyed on isReady, so interstitial_ready goes out only when isReady flips.
        Observable.combineLatest(
                timerPassed,
                interstitialLoaded.distinctUntilChanged(),
                Observable.combineLatest(promoInterstitialAvailable,
                                         hardPromoAvailable,
                                         (interstitial, hard) -> interstitial || hard)
                        .distinctUntilChanged(),
                (timer, commercial, promo) -> {
                    isCommercialReady.onNext(timer && commercial);
                    // Example: timer true, commercial false, promo true and
                    // isCrossPromoVideoNeeded true gives ready true, while isCommercialReady stays
                    // false.
                    isReady.onNext(timer && (commercial || (promo && AdInstance.isCrossPromoVideoNeeded)));
                    // Alternating key and value entries.
                    return new Object[]{"value", isReady.getValue(), "timer_passed", timer, "commercial", commercial, "promo", promo};
                }
        ).skip(1)
                .distinctUntilChanged(x -> isReady.getValue())
                .subscribe(a -> Rx.publish(events, "interstitial_ready", TAG, a));

        // Requests within 5000 ms of an accepted one are dropped, and none are handled after
        // ad_disabled. share lets both branches below use one throttle, and isReady is read at
        // request time.
        final Observable<Boolean> showObservable = Rx.subscribeVoid("show_interstitial")
                .takeUntil(adDisabled)
                .throttleFirst(5000, TimeUnit.MILLISECONDS)
                .map(x -> isReady.getValue())
                .share();
        // Example: DELAY 60 and timer 45 logs remain 15. In the ready branch, first() takes the
        // first flag that is true. If none is true, it errors, the error is logged and replaced by
        // empty, so later requests still run.
        showObservable
                .filter(b -> !b)
                .subscribe(x -> Logger.w(RX, "remain: " + (DELAY - timer.getValue())));
        // shows the first available source: network, then promo, then hard promo
        showObservable
                .filter(b -> b)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(x -> Observable.concat(
                        Observable.just(interstitialLoaded.getValue())
                                .filter(b -> b)
                                .doOnNext(xx -> Rx.publish("show_interstitial_network", TAG)),
                        Observable.just(promoInterstitialAvailable.getValue())
                                .filter(available -> available)
                                .doOnNext(i -> Rx.publish("show_promo_interstitial", TAG)),
                        Observable.just(hardPromoAvailable.getValue())
                                .filter(available -> available)
                                .doOnNext(i -> Rx.publish("show_hard_interstitial", TAG))
                )
                        .first()
                        .doOnError(e -> Logger.w(RX, "no Interstitial"))
                        .onErrorResumeNext(Observable.empty()))
                .toCompletable()
                .subscribe(() -> {
                }, e -> e.printStackTrace());
    }

    /**
     * The JSON key interstitial_delay gives the delay. optLong falls back to REGLAMENT_DELAY when
     * the key is absent or not a number. Parse errors arrive as onError, which init logs, leaving
     * DELAY unchanged. The work runs on the io scheduler.
     */
    static Observable<Long> getDelayFromAmProject(final Activity context) {
        // fromCallable defers the read until subscription, and wrapping the JSONObject constructor
        // turns a JSONException into onError.
        return Observable.fromCallable(() -> AssetsUtils.getAllFileData(context, "am_project.txt"))
                .concatMap(s -> Observable.fromCallable(() -> new JSONObject(s)))
                .map(jo -> jo.optLong("interstitial_delay", REGLAMENT_DELAY))
                .subscribeOn(Schedulers.io());
    }
}
