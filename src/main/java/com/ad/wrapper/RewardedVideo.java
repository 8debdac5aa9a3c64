/*
 * Coordinates rewarded video ads through named Rx event streams. It tracks network readiness,
 * promo availability and hard-promo availability in BehaviorSubjects, and answers each
 * "show_rewarded" request by publishing a show event for one available source. It republishes
 * readiness on Wrapper.events. The constructor wires every subscription, and start() requests the
 * first network load. After a failure, switchMap restarts the 15-second reload timer on each new
 * failure. Subscribing to the merged promo subjects replays their current values at once, so a
 * "rewarded_ready" false is published during construction.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ssd.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class RewardedVideo {
    private static final String BANNER_TYPE = "2";
    private static final String TAG = "SSDLOG-Wrapper-rv";

    private static AdInstance adInstance;
    /**
     * Holds the one instance; volatile makes a newly assigned reference visible to other threads.
     */
    private static volatile RewardedVideo instance;

    private static Observable<Map<String, Object>> rewardedLoaded = Rx.subscribe("rewarded_loaded");
    private static Observable<Void> rewardedRequested = Rx.subscribeVoid("rewarded_requested");
    private static Observable<Map<String, Object>> rewardedClosed = Rx.subscribe("rewarded_closed");
    private static Observable<Map<String, Object>> rewardedShown = Rx.subscribe("rewarded_shown");
    private static Observable<Map<String, Object>> rewardedFailed = Rx.subscribe("rewarded_failed");
    private static Observable<Map<String, Object>> rewardedRewarded = Rx.subscribe("rewarded_rewarded");
    static final Handler handler = new Handler(Looper.getMainLooper());
    //the stream of rewarded availability
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);
    //promo video stream of availability
    private static BehaviorSubject<Boolean> promoVideoAvailable = BehaviorSubject.create(false);
    //hard promo stream of availability
    private static BehaviorSubject<Boolean> hardPromoAvailable = BehaviorSubject.create(false);
    /**
     * Decides whether the promo streams are wired; the static block and the constructor both feed
     * it.
     */
    private static BehaviorSubject<Boolean> rewardedCrosspromo = BehaviorSubject.create(false);
    private static Observable<Map<String,Object>> rewardedPromoClosed;
    private static Observable<Map<String,Object>> rewardedPromoShown;
    static {
        // Only the first app_json is read. The rewarded flag from crosspromo_parameters, when the
        // app has them, feeds the same subject the constructor seeds.
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .map(appJson -> appJson.optJSONObject("crosspromo_parameters"))
                .filter(crossParam -> crossParam != null)
                .map(crossParam -> crossParam.optBoolean("rewarded"))
                .filter((rewarded -> rewarded != null))
                .subscribe((rewarded -> rewardedCrosspromo.onNext(rewarded)));
    }
    /**
     * The first call builds the instance and later calls return it, ignoring their arguments. A
     * constructor exception is rethrown wrapped in a RuntimeException.
     */
    public  static RewardedVideo getInstance(AdInstance adInstance, Activity activity) {
        if (instance == null) {
            synchronized (Banner.class) {
                try {
                    instance = new RewardedVideo(adInstance,activity);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    public RewardedVideo(AdInstance ainst,Activity currentActivity) {
        // The field is static, so a later construction replaces the AdInstance that start() reads.
        adInstance = ainst;

        Logger.d(TAG, "Rewarded  initialization");
        // A BehaviorSubject hands a new subscriber its latest value, so the take(1) below reads
        // this flag, not an earlier app_json value.
        rewardedCrosspromo.onNext(AdInstance.isCrossPromoRewardedNeeded);
        rewardedCrosspromo
                .take(1)
                .filter(x -> x)
                .subscribe( x -> {
                    // Only the first availability signal counts, and no code here sets these
                    // subjects back to false.
                    Rx.subscribeVoid("promo_video_available").take(1).subscribe( any -> promoVideoAvailable.onNext(true));
                    Rx.subscribeVoid("hard_promo_available").take(1).subscribe( any -> hardPromoAvailable.onNext(true));
                    rewardedPromoClosed = Rx.subscribe("promo_rewarded_closed");
                    rewardedPromoShown = Rx.subscribe("promo_rewarded_shown");
                    rewardedPromoShown.subscribe(slot -> {
                        Logger.d(TAG, slot+"");
                        Rx.publish(Wrapper.events, "rewarded_shown", "Promo");
                    });
                    rewardedPromoClosed.subscribe(slot -> {
                        Logger.d(TAG, slot+"");
                        // A promo close is reported as a reward of value 3, then a close, then
                        // readiness true, in that order.
                        Rx.publish(Wrapper.events, "rewarded_rewarded", "Promo","value",3);
                        Rx.publish(Wrapper.events, "rewarded_closed", "Promo");
                        Rx.publish(Wrapper.events, "rewarded_ready", TAG, "value", true) ;

                    });
                } );
        // throttleFirst drops show requests that arrive within 5 seconds of the last accepted one.
        // share() gives both subscribers below one upstream and one throttle window.
        Observable<Boolean> showObservable =  Rx.subscribeVoid("show_rewarded")
                .throttleFirst(5000,TimeUnit.MILLISECONDS)
                .map(x -> this.isReady.getValue() || this.promoVideoAvailable.getValue() || this.hardPromoAvailable.getValue()  ).share();
        // if rewarded is not available
        showObservable
                .filter(x -> !x)
                .subscribe(x -> Logger.w(TAG, "is not ready"));
        //try to show rewarded if ready
        showObservable
              .filter(x -> x)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(x -> {
                    // concat subscribes to sources one at a time, in priority order: network,
                    // promo, hard promo. first() unsubscribes after the first available source, so
                    // only one show event is published. With network false, promo true and hard
                    // true, only "show_promo_rewarded" goes out. If nothing is available by now,
                    // first() errors; the error is logged and replaced by empty, which keeps the
                    // outer chain alive.
                    return Observable.concat(
                            Observable.just(this.isReady.getValue())
                                    .filter(rv -> rv)
                                    .doOnNext(r -> Rx.publish("show_rewarded_network", TAG)),
                            Observable.just(this.promoVideoAvailable.getValue())
                                    .filter(pv -> pv)
                                    .doOnNext(pv -> Rx.publish("show_promo_rewarded",TAG)),
                            Observable.just(this.hardPromoAvailable.getValue())
                                    .filter(hpv -> hpv)
                                    .doOnNext(hpv -> Rx.publish("show_hard_rewarded",TAG))
                    )
                            .first()
                            .doOnError(e -> Logger.w("RX", "no reward"))
                    .onErrorResumeNext(Observable.empty());
                })
                .toCompletable()
               .subscribe(() -> {}, e -> e.printStackTrace()) ;
        //debug logging
        Observable.merge( rewardedShown, rewardedClosed, rewardedFailed, rewardedRewarded, rewardedLoaded)
                .subscribe((slot -> Logger.d(TAG, slot+"")));
        // A shown network ad is spent, so readiness drops to false until the next load. This
        // publish uses the overload without Wrapper.events.
        rewardedShown.subscribe(slot -> {
            this.isReady.onNext(false);
            Rx.publish("rewarded_ready", TAG, "value", this.isReady.getValue());
        });
        //update stream of rewarded readiness
        Observable.merge(promoVideoAvailable, hardPromoAvailable)
                .subscribe((s) -> Rx.publish(Wrapper.events, "rewarded_ready", TAG, "value", s));
        // Each successful load sets network readiness to true and publishes true, whatever the
        // promo state.
        rewardedLoaded
                .subscribe(s -> {
            this.isReady.onNext(true);
            Rx.publish(Wrapper.events, "rewarded_ready", TAG, "value", true);
        });
        //reload after close; after a failure retry every 15 seconds until loaded
        Observable.merge( rewardedClosed,  rewardedFailed.switchMap(slot -> Observable.interval(15, TimeUnit.SECONDS).takeUntil(rewardedLoaded) ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( (slot -> Rx.publish(Wrapper.events, "load_rewarded_network", TAG, "value", ainst.currentActivity)));
    }


    /**
     * Requests the first network load with the activity of the stored AdInstance; later loads come
     * from the close and failure subscriptions.
     */
    public void start() {
                    Rx.publish(Wrapper.events, "load_rewarded_network", TAG, "value", adInstance.currentActivity);
    }
}
