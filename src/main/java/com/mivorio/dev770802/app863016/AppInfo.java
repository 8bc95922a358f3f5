package com.mivorio.dev770802.app863016;

import android.content.Context;

/** The app's name, for texts that name the app. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getDefaultId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
