package com.ad.hardpromo;

import android.content.Context;

import com.ssd.utils.AssetsUtils;

import java.util.Random;

import rx.Observable;
import rx.schedulers.Schedulers;

final class RxUtils {
    private static final Random RANDOM = new Random();

    private RxUtils() {
    }

    /** Random indexes from 0 to bound - 1, without end. */
    static Observable<Integer> randomIntObservable(int bound) {
        return Observable.fromCallable(() -> RANDOM.nextInt(bound)).repeat();
    }

    static final class Assets {
        private Assets() {
        }

        /** The asset's text; a missing asset ends it with an error. */
        static Observable<String> getFileContent(Context context, String fileName) {
            return Observable.fromCallable(() -> AssetsUtils.getAllFileData(context, fileName))
                    .subscribeOn(Schedulers.io());
        }
    }

    static final class MediaPlayer {
        private MediaPlayer() {
        }

        /** True when the app holds a raw resource of that name, the video the player plays. */
        static Observable<Boolean> videoExist(Context context, String name) {
            return Observable.fromCallable(() -> context.getResources()
                    .getIdentifier(name, "raw", context.getPackageName()) != 0);
        }
    }
}
