/*
 * Tests a list that lets go of its adapter when removed from its parent, an image view that sizes
 * itself from its image's aspect ratio and an optional ancestor's width, and Glide's discovery of
 * the app's module and decode format. Every image case uses a 200x100 bitmap, so each adjusted
 * height is half the width.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void detachingTheListDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gets null for every argument except the row layout; the test only checks
        // that it is dropped.
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio438004));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // Removing the list from its parent detaches it from the window, which must clear its
        // adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /** A view for a 200x100 image, with its attributes as a layout would give them. */
    private AspectRatioImageView image(String adjust, String widthRatio, int parentId) {
        // Attributes are given as layout strings; only whether parentId is NO_ID matters, as any
        // other id is written as @id/recycler.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, parentId != View.NO_ID ? "@id/recycler" : "@null").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Matching the bitmap density to the display keeps the drawable's intrinsic size at
        // 200x100 with no scaling.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    private static int[] measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesItselfToItsImageAlongTheChosenAxes() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int atMost400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        // The height follows an exact width of 300: 300 * 100 / 200 = 150.
        assertEquals(150, measure(image("width", "1", View.NO_ID), exactly300, atMost400)[1]);
        // The width follows an exact height of 300, giving 600, which fits under the 1000 limit.
        assertEquals(600, measure(image("height", "1", View.NO_ID), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), exactly300)[0]);
        // With both axes free under 400, the full width of 400 gives a height of 200, which also
        // fits.
        int[] both = measure(image("width|height", "1", View.NO_ID), atMost400, atMost400);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
        // In a vertically scrolling list the height is unspecified and the width decides.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        assertEquals(150, measure(image("width|height", "1", View.NO_ID), exactly300, unspecified)[1]);

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so its 500 width can come only from these layout params;
        // widthRatio 0.5 caps the image at 250, and the height follows as 125.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(500, 500));
        AspectRatioImageView capped = image("width|height", "0.5", R.id.recycler);
        ancestor.addView(capped);
        int[] size = measure(capped, atMost400, atMost400);
        assertEquals(250, size[0]);
        assertEquals(125, size[1]);

        // Placed straight in the content view, this view has no ancestor with that id, so no cap
        // applies and it takes the full 400.
        AspectRatioImageView noAncestor = image("width|height", "0.5", R.id.recycler);
        activity.setContentView(noAncestor);
        assertEquals(400, measure(noAncestor, atMost400, atMost400)[0]);
    }

    @Test
    public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // getDecodeFormat is reached by reflection with setAccessible, and the app module must
        // have set PREFER_ARGB_8888.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
