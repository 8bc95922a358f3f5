package com.mivorio.dev770802.app863016;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it loads and shows no ad, and leaves the ad
 * area empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the ad area. */
    public static void loadBanner(Activity activity, LinearLayout adArea) {
    }

    /** Would refresh the loaded ads. */
    public static void refresh() {
    }
}
