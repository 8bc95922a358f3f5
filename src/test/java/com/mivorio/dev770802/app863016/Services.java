package com.mivorio.dev770802.app863016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * Creates the app's bound services for real and hands their binders to Robolectric's bindService,
 * which binds nothing by itself; every media source plays for a second.
 */
final class Services {
    AudioService audio;
    AudioCacheService cache;

    /** The intent a launcher starts the screen with. */
    static Intent launcher(Class<?> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
    }

    static Services start() throws ReflectiveOperationException {
        // The support library keeps one LocalBroadcastManager for the process; a new one per test
        // keeps earlier tests' services and screens from hearing this test's broadcasts.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Services services = new Services();
        Application app = RuntimeEnvironment.getApplication();
        services.audio = Robolectric.buildService(AudioService.class).create().get();
        // Any other bind (the screens bind the player with their own actions) gets the player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                services.audio.onBind(null));
        services.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), services.cache.onBind(cacheIntent));
        return services;
    }

    /** The item of the given group in a row's context menu, as the screen fills it. */
    static MenuItem rowMenuItem(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Lets background work (AsyncTasks, worker threads) finish and reach the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs what the app started until nothing is left: the player and the cache get their intents,
     * and each IntentService handles its intent as its worker would.
     */
    void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                if (intent.getAction() == null) {
                    continue; // Robolectric lists bindService's intent too
                }
                cache.onStartCommand(intent, 0, 1);
            } else {
                IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent)
                        .create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
