package com.mivorio.dev770802.app863016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Creates the app's bound services for real and hands their binders to Robolectric's bindService,
 * which binds nothing by itself; every media source plays for a second.
 */
final class Services {
    AudioService audio;
    AudioCacheService cache;

    static Services start() {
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
}
