package com.ad.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The promo video screen: plays the ad's video with a countdown and a sound button, then shows
 * the ad's image, which opens its market link, with a close control. The "Bundle" extra's
 * boolean "rewarded" tells a rewarded show from an interstitial one.
 */
public class VideoActivity extends Activity {
    private static final String TAG = "Promo";

    protected boolean rewarded;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private VideoView videoView;
    private ImageView soundButton;
    private MediaPlayer player;
    private boolean muted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewarded = getIntent().getBundleExtra("Bundle").getBoolean("rewarded");
        setContentView(R.layout.video_banner);
        videoView = findViewById(R.id.video_view);
        soundButton = findViewById(R.id.sound_button);
        soundButton.setOnClickListener(v -> setMuted(!muted));
        subscriptions.add(loadAd());
    }

    /** Plays the first ad that Trenshot.getInterstitialJson() gives, from the cache. */
    protected Subscription loadAd() {
        return Trenshot.getInterstitialJson().first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ad -> {
                    JSONObject video = ad.optJSONArray("videos").optJSONObject(0);
                    play(Uri.fromFile(cached(video.optString("video_url"), video.optString("video_hash"))),
                            Drawable.createFromPath(cached(ad.optString("img"), ad.optString("icon_hash")).getPath()),
                            ad.optString("market_url"), ad.optString("imp_stat"), ad.optString("click_stat"));
                }, e -> finish());
    }

    private static File cached(String url, String hash) {
        return Trenshot.checkExists(Pair.create(url, hash)).toBlocking().value().first;
    }

    /** Plays the video; the stats URLs may be null when the ad has none. */
    protected void play(Uri video, Drawable image, String marketUrl, String impStat, String clickStat) {
        TextView downcounter = findViewById(R.id.video_downcounter);
        videoView.setOnPreparedListener(mp -> {
            player = mp;
            setMuted(muted);
        });
        videoView.setOnCompletionListener(mp -> showBanner(image, marketUrl, clickStat));
        videoView.setVideoURI(video);
        videoView.start();
        subscriptions.add(Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> downcounter.setText(String.valueOf(
                        Math.max(0, videoView.getDuration() - videoView.getCurrentPosition()) / 1000))));
        Rx.publish(rewarded ? "promo_rewarded_shown" : "promo_interstitial_shown", TAG);
        if (impStat != null) RxUtils.Network.get(impStat);
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        soundButton.setImageResource(muted ? R.drawable.unmute_button : R.drawable.mute_button);
        if (player != null) player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
    }

    private void showBanner(Drawable image, String marketUrl, String clickStat) {
        subscriptions.clear();
        setContentView(R.layout.interstitial_banner);
        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageDrawable(image);
        imageView.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            if (clickStat != null) RxUtils.Network.get(clickStat);
        });
        findViewById(R.id.close_cross_image).setOnClickListener(v -> {
            Rx.publish(rewarded ? "promo_rewarded_closed" : "promo_interstitial_closed", TAG);
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
