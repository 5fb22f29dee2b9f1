package com.NorveNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to its drawable's aspect ratio along the driven axis, optionally capped by a scaled
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightDriven;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean widthDriven;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, i, 0);
        // Bit 1 of attribute 0 makes width drive height; bit 2 makes height drive width; both fit
        // the drawable inside the box.
        this.widthDriven = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        this.heightDriven = (obtainStyledAttributes.getInt(0, 0) & 2) == 2;
        // -1 means no reference ancestor, which turns off the cap.
        this.referenceViewId = obtainStyledAttributes.getResourceId(2, -1);
        this.widthRatio = (double) obtainStyledAttributes.getFloat(3, 1.0f);
        this.heightRatio = (double) obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        double d = 1.0d;
        int mode = MeasureSpec.getMode(i);
        int mode2 = MeasureSpec.getMode(i2);
        int size = MeasureSpec.getSize(i);
        int size2 = MeasureSpec.getSize(i2);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        double size3 = (double) (MeasureSpec.getSize(i) - paddingLeft);
        double size4 = (double) (MeasureSpec.getSize(i2) - paddingTop);
        if (referenceViewId != -1) {
            // With both ratios at 1.0 the cap is skipped entirely, even when a reference id is
            // set.
            if (!(this.widthRatio == d && this.heightRatio == d)) {
                // Limit the available size by the scaled size of the ancestor with the reference id
                ViewParent parent = getParent();
                // Walks up the parents until the reference id matches; the walk ends at a parent
                // that is not a View.
                for (View view = parent instanceof View ? (View) parent : null; view != null; view = parent instanceof View ? (View) parent : null) {
                    if (view.getId() == referenceViewId) {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        if (layoutParams != null) {
                            // A fixed layout width wins over the measured one, since a wrap or
                            // match value is negative and the measured size may be stale.
                            double d2 = (double) (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth());
                            double d3 = (double) (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight());
                            // Example: ratio 0.5, ancestor 400 wide, padding 20 gives a cap of
                            // 180.
                            d = (this.widthRatio * d2) - ((double) paddingLeft);
                            double d4 = (d3 * this.heightRatio) - ((double) paddingTop);
                            // A non-positive cap is ignored so the view never collapses to zero or
                            // less.
                            if (d > 0.0d && size3 > d) {
                                size3 = d;
                            }
                            if (d4 > 0.0d && size4 > d4) {
                                size4 = d4;
                            }
                        }
                        break;
                    }
                    parent = view.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double intrinsicWidth;
            double intrinsicHeight;
            double min;
            double d5;
            if (this.widthDriven && this.heightDriven) {
                intrinsicWidth = (double) drawable.getIntrinsicWidth();
                intrinsicHeight = (double) drawable.getIntrinsicHeight();
                // Without a positive intrinsic size the ratio is undefined, so normal measuring is
                // used.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(i, i2);
                    return;
                }
                // The smaller scale keeps both sides within the box; e.g. box 300x300, drawable
                // 200x100 gives 1.5, so 300x150. An unspecified axis does not limit the scale.
                min = mode == MeasureSpec.UNSPECIFIED ? Math.abs(size4 / intrinsicHeight)
                        : (mode2 == MeasureSpec.UNSPECIFIED ? Math.abs(size3 / intrinsicWidth)
                        : Math.min(Math.abs(size3 / intrinsicWidth), Math.abs(size4 / intrinsicHeight)));
                // Adding 0.5 before the int cast rounds to nearest; padding is added back because
                // the sizes were measured inside it.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * min) + 0.5d)) + paddingLeft, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * min) + 0.5d)) + paddingTop, MeasureSpec.EXACTLY));
            } else if (this.widthDriven) {
                intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    d5 = (double) drawable.getIntrinsicHeight();
                    // Height follows width: content width 300 with a 200x100 drawable gives height
                    // 150 plus padding.
                    super.onMeasure(i, MeasureSpec.makeMeasureSpec(((int) (((size3 * d5) / intrinsicWidth) + 0.5d)) + paddingTop, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(i, i2);
            } else if (this.heightDriven) {
                double intrinsicHeight2 = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight2 > 0.0d) {
                    d5 = (double) drawable.getIntrinsicWidth();
                    // Width follows height the same way; the height spec is passed through
                    // untouched.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((size4 * d5) / intrinsicHeight2) + 0.5d)) + paddingLeft, MeasureSpec.EXACTLY), i2);
                    return;
                }
                super.onMeasure(i, i2);
            } else {
                super.onMeasure(i, i2);
            }
        } else {
            super.onMeasure(i, i2);
        }
    }
}
