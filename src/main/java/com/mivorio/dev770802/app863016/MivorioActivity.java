package com.mivorio.dev770802.app863016;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: content view, toolbar with title and Up arrow, and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a parent screen of an activity can be opened. */
    public static class ParentChecker {
        /**
         * @param variant the look the parent must have; every screen of this app has the one look
         * @return whether one of the activity's parent class names is a class of this app
         */
        public boolean isReachable(Activity activity, String variant) {
            return findParent((MivorioActivity) activity) != null;
        }
    }

    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may lead to, the first that exists winning. */
    public abstract String[] getParentClassNamesArray();

    /** Called with the toolbar's background and text colours, -1 for each that the theme leaves to the screen. */
    protected abstract void onToolbarSwatchReady(int primary, int detail);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** The screen's views exist now, so it gets the toolbar's colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar toolbar = getSupportActionBar();
        onToolbarSwatchReady(toolbar != null && isToolbarEnabled() ? ThemeUtils.getColor(this, R.attr.colorPrimary) : -1, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Lets the screen fill the menu it inflated; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The time to load ads comes a moment after the screen is built. */
    public void onDelayedAdLoad() {
    }

    private static Class<?> findParent(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not part of this app; try the next
            }
        }
        return null;
    }
}
