package com.ad.hardpromo;

import android.net.Uri;

import com.ad.crosspromo.VideoActivity;

import rx.Subscription;

/**
 * The hard promo screen: the promo screen of the cross promo, playing the promo that
 * HardPromo holds now from the app's own resources (its raw video and its drawable).
 */
public class PlayerActivity extends VideoActivity {

    @Override
    protected Subscription loadAd() {
        return HardPromo.randomPromoObservable.first()
                .subscribe(promo -> play(Uri.parse("android.resource://" + getPackageName() + "/raw/" + promo.video),
                        getDrawable(getResources().getIdentifier(promo.interstitial, "drawable", getPackageName())),
                        promo.market_url, null, null), e -> finish());
    }
}
