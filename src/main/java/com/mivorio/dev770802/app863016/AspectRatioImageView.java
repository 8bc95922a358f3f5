/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio, and can cap the
 * available space at a fraction of a chosen ancestor's size. The constructor reads five styled
 * attributes once into final fields. onMeasure turns the parent's specs into content limits,
 * shrinks them by the ancestor cap, then hands EXACTLY specs for the adjusted axes to
 * ImageView.onMeasure. With no drawable, no adjust bits, or a non-positive intrinsic size on the
 * axis it needs, measuring goes to ImageView with the original specs.
 */
package com.mivorio.dev770802.app863016;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    private final int parentId;

    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is read into fields here and recycled once every attribute has been
        // taken, since it must not be read after recycle.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: bit 1 lets the width follow the ratio and bit 2 the height, so 3
        // enables both. The default 0 leaves measuring to ImageView.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and with both at 1 the ancestor search in onMeasure is skipped
        // even when parentId is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // These are content sizes, so padding is subtracted here and added back into the final
        // specs. An unspecified axis (a scrolling container) sets no limit.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - hPadding;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - vPadding;

        // Limit the available size by a fraction of the size of the ancestor with the configured id
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent p = getParent();
            View v = p instanceof View ? (View) p : null;
            while (v != null) {
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size is used first, else the ancestor's last
                        // measured size, which is 0 before it has been measured. Example: lp.width
                        // 1000, widthRatio 0.5, hPadding 20 gives maxW 480.
                        double maxW = ((lp.width > 0? lp.width: v.getMeasuredWidth()) * widthRatio) - hPadding;
                        double maxH = ((lp.height > 0? lp.height: v.getMeasuredHeight()) * heightRatio) - vPadding;
                        // A cap replaces the limit only when it is positive and tighter, so an
                        // unmeasured ancestor (cap of 0 or less) leaves the limit untouched.
                        if (maxW > 0 && maxWidth > maxW) {
                            maxWidth = maxW;
                        }
                        if (maxH > 0 && maxHeight > maxH) {
                            maxHeight = maxH;
                        }
                    }
                    break;
                }
                p = v.getParent();
                v = p instanceof View ? (View) p : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // The smaller scale makes the image fit both limits. Example: drawable
                    // 200x100, maxWidth 400, maxHeight 150 gives min(2, 1.5) = 1.5, so the content
                    // is 300x150.
                    double scale = Math.min(Math.abs(maxWidth/width), Math.abs(maxHeight/height));
                    // With neither axis limited, the drawable keeps its own size.
                    if (Double.isInfinite(scale)) {
                        scale = 1;
                    }

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // taken off earlier is added back so the spec covers the whole view.
                    int wSpec = MeasureSpec.makeMeasureSpec((int)(width*scale+0.5)+hPadding, MeasureSpec.EXACTLY);
                    int hSpec = MeasureSpec.makeMeasureSpec((int)(height*scale+0.5)+vPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(wSpec, hSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                if (width > 0) {
                    // The width spec passes through unchanged and only the height is derived.
                    // Example: drawable 200x100 with maxWidth 300 gives h = 150. An unbounded
                    // width falls back to the intrinsic 200.
                    double w = Double.isInfinite(maxWidth) ? width : maxWidth;
                    double h = w * height / width;

                    int wSpec = widthMeasureSpec;
                    int hSpec = MeasureSpec.makeMeasureSpec((int)(h+0.5)+vPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(wSpec, hSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    // This mirrors the width case: the height spec passes through and the width
                    // follows the ratio. Example: drawable 200x100 with maxHeight 50 gives w =
                    // 100.
                    double h = Double.isInfinite(maxHeight) ? height : maxHeight;
                    double w = h * width / height;

                    int wSpec = MeasureSpec.makeMeasureSpec((int)(w+0.5)+hPadding, MeasureSpec.EXACTLY);
                    int hSpec = heightMeasureSpec;
                    super.onMeasure(wSpec, hSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
