/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio along the axes picked by the
 * aspectDrive flags. The constructor reads the flags, an optional ancestor id and two scale ratios
 * from XML attributes. onMeasure first caps the space offered by the parent specs with that
 * ancestor's scaled size. It then derives the dependent side from the drawable's intrinsic
 * proportions and hands exact specs to ImageView's own measuring. With no drawable, or no usable
 * intrinsic size, the parent's specs pass through unchanged.
 */
package com.NorveNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 2 of aspectDrive. Together with widthDriven, both sides are fitted into the
     * box; alone, the width follows from the available height.
     */
    private final boolean heightDriven;
    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor cap.
     */
    private final int referenceViewId;
    /**
     * Multipliers applied to the reference ancestor's width and height to get the size caps; both
     * default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Bit 1 of aspectDrive; alone, the height is derived from the available width.
     */
    private final boolean widthDriven;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // aspectDrive is a bit mask: 1 drives width, 2 drives height, 3 drives both, and the
        // default 0 sets neither.
        this.widthDriven = (attributes.getInt(R.styleable.AspectRatioImageView_aspectDrive, 0) & 1) == 1;
        this.heightDriven = (attributes.getInt(R.styleable.AspectRatioImageView_aspectDrive, 0) & 2) == 2;
        this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after every attribute has been read, since the TypedArray must not be used
        // once returned.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // d starts at 1.0 so the ratio test below can compare against it; inside the ancestor walk
        // it is reused as the width cap.
        double d = 1.0d;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Sizes here are the content area: padding is removed now and added back into every exact
        // spec passed to the superclass.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (referenceViewId != -1) {
            // The cap is skipped when both ratios are 1.0, even if a reference id is set.
            if (!(this.widthRatio == d && this.heightRatio == d)) {
                // Limit the available size by the scaled size of the ancestor with the reference id
                ViewParent parent = getParent();
                // Walks up the parents until the reference id matches; the walk ends at a parent
                // that is not a View.
                for (View view = parent instanceof View ? (View) parent : null; view != null; view = parent instanceof View ? (View) parent : null) {
                    if (view.getId() == referenceViewId) {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        if (layoutParams != null) {
                            // A positive layout width is a fixed size, while MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's last measured width is
                            // used instead. E.g. width 1000, widthRatio 0.5 and padding 20 give a
                            // cap of 480.
                            double referenceWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                            double referenceHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                            d = (this.widthRatio * referenceWidth) - horizontalPadding;
                            double heightCap = (referenceHeight * this.heightRatio) - verticalPadding;
                            // A cap can only shrink the available size, and a non-positive cap is
                            // ignored.
                            if (d > 0.0d && availableWidth > d) {
                                availableWidth = d;
                            }
                            if (heightCap > 0.0d && availableHeight > heightCap) {
                                availableHeight = heightCap;
                            }
                        }
                        // The first ancestor with a matching id ends the walk, even when it has no
                        // layout params.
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
            double scale;
            double d5;
            if (this.widthDriven && this.heightDriven) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so both-axis fitting falls back
                // to plain measuring.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale keeps both sides within the box; e.g. box 300x300, drawable
                // 200x100 gives 1.5, so 300x150. An unspecified axis does not limit the scale.
                scale = widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableHeight / intrinsicHeight)
                        : (heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableWidth / intrinsicWidth)
                        : Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight)));
                // Adding 0.5 before the int cast rounds the non-negative scaled size to the
                // nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.widthDriven) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    d5 = drawable.getIntrinsicHeight();
                    // Height is the available width times the drawable's height/width. E.g.
                    // content width 400 and a 200x100 drawable give 200 plus vertical padding,
                    // while the width spec stays the parent's.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((availableWidth * d5) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.heightDriven) {
                double intrinsicHeight2 = drawable.getIntrinsicHeight();
                if (intrinsicHeight2 > 0.0d) {
                    d5 = drawable.getIntrinsicWidth();
                    // Mirror of the width-driven case: width is the available height times the
                    // drawable's width/height, and the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((availableHeight * d5) / intrinsicHeight2) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // With neither flag set the view measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
