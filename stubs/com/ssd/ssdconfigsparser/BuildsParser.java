// Plain stand-in for the maker's build-config parser com.ssd.ssdconfigsparser (no registry serves
// it): the inner id it gives is the app's package name.
package com.ssd.ssdconfigsparser;

import android.content.Context;

public final class BuildsParser {
    private final Context context;

    private BuildsParser(Context context) {
        this.context = context;
    }

    public static BuildsParser getInstance(Context context) {
        return new BuildsParser(context);
    }

    public String getInnerId() {
        return context.getPackageName();
    }
}
