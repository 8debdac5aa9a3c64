package com.ad.crosspromo;

import com.ssd.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rx.Completable;
import rx.Observable;
import rx.schedulers.Schedulers;

final class RxUtils {
    private static final String TAG = "Rx Network";

    private RxUtils() {
    }

    static final class Network {
        private Network() {
        }

        /** Posts the JSON body and emits the response body; a failure or an HTTP error ends it with an error. */
        static Observable<String> POST(String url, String body) {
            return Observable.fromCallable(() -> {
                HttpURLConnection connection = open(url);
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        copy(in, response);
                        return new String(response.toByteArray(), StandardCharsets.UTF_8);
                    }
                } finally {
                    connection.disconnect();
                }
            }).subscribeOn(Schedulers.io());
        }

        /** Writes the response body to the file; a failure ends it with an error. */
        static Completable download(String url, File file) {
            return Completable.fromCallable(() -> {
                HttpURLConnection connection = open(url);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } finally {
                    connection.disconnect();
                }
                return null;
            }).subscribeOn(Schedulers.io());
        }

        /** Sends a statistics request off the main thread; a failure is only logged. */
        static void get(String url) {
            Completable.fromCallable(() -> {
                HttpURLConnection connection = open(url);
                try {
                    connection.getInputStream().close();
                } finally {
                    connection.disconnect();
                }
                return null;
            }).subscribeOn(Schedulers.io())
                    .subscribe(() -> {}, e -> Logger.w(TAG, "GET " + url + " failed: " + e));
        }

        private static HttpURLConnection open(String url) throws IOException {
            return (HttpURLConnection) new URL(url).openConnection();
        }

        private static void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
