/*
 * Collects local broadcasts for tests. On construction it registers itself with the process's
 * LocalBroadcastManager for prefix plus each given action, and it appends every delivered intent
 * to received in arrival order. Local broadcasts reach the receiver through the main looper, so
 * actions() and last() idle that looper first to pick up anything still queued. Reading received
 * directly sees only what has already been dispatched.
 */
package com.mivorio.dev770802.app863016;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts whose actions start with a prefix. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();
    private final String prefix;

    Broadcasts(String prefix, String... actions) {
        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();
        // The default category lets intents that carry CATEGORY_DEFAULT match as well as intents
        // with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, without the prefix. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(prefix.length()));
        }
        return actions;
    }

    Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if nothing has been received yet.
        return received.get(received.size() - 1);
    }
}
