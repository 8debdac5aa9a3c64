package com.ad.wrapper;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Base of the ad sources that AdInstance starts. Every part of the library talks through the
 * app-wide bus {@link #events}: each event is one map with its name, the sender's tag and its
 * key/value pairs.
 */
public abstract class Wrapper {
    public static final SerializedSubject<Map<String, Object>, Map<String, Object>> events =
            PublishSubject.<Map<String, Object>>create().toSerialized();

    public void onCreate(Bundle state) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
