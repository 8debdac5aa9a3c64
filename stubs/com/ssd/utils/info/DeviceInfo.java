// Stand-in for the maker's utility library com.ssd.utils (no registry serves it): the calls this
// project makes.
package com.ssd.utils.info;

import android.content.Context;
import android.provider.Settings;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
