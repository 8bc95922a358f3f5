/*
 * Builds the chosen activity under Robolectric with native graphics, so drawing gives real pixels,
 * then reports it on standard output and as an image. Services.start runs before the activity is
 * built and runStartedServices after setup, so work the activity hands to services during startup
 * is done before its rows and controls are read.
 */
package com.mivorio.dev770802.app863016;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen (-Dscreen=Audio438007; Audio438004 by default) from its launcher intent, prints
 * what it shows and saves target/SCREEN.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio438004");
        // The screen name is resolved in this class's package: an unknown name ends the run with
        // ClassNotFoundException, and a class that is not an Activity ends it with
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Services services = Services.start();
        Activity activity = Robolectric.buildActivity(type, Services.launcher(type)).setup().get();
        services.runStartedServices();
        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The null check lets a screen whose list has no adapter print no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
            System.out.println("  row " + i + ": " + item.title + " (" + item.source.name().toLowerCase() + ")");
        }
        // print returns at once for a null view, so a screen without music controls prints nothing
        // here.
        print(activity.findViewById(R.id.music_controls), "");
        View root = activity.getWindow().getDecorView();
        // createBitmap refuses zero sizes, so a decor view that was never laid out still gives a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /**
     * Prints one line per visible leaf, indented two spaces per level: TextViews with their text,
     * other leaves with their enabled state. Groups print nothing themselves but recurse into
     * their children. A GONE view hides its whole subtree, while INVISIBLE views are still
     * printed.
     */
    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + name + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
