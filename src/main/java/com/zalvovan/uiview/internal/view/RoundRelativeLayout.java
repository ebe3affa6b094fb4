/*
 * Relative layout that clips its children to a rounded rectangle inset by its padding. A Path is
 * rebuilt whenever size, padding or radius changes, and dispatchDraw clips the canvas to that path
 * while the round flag is on. The radius can come from the RoundRelativeLayout_radius XML
 * attribute and otherwise starts at 0, which clips to a plain rectangle.
 */
package com.zalvovan.uiview.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalvovan.webview.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RoundRelativeLayout extends RelativeLayout {
    /**
     * The clip outline, reused and reset on every rebuild instead of allocated per draw.
     */
    @NotNull
    private final Path path = new Path();
    @NotNull
    private final RectF rect = new RectF();
    /**
     * Clipping is on by default.
     */
    private boolean isRound = true;
    private float radius;


    public RoundRelativeLayout(@NotNull Context context) {
        this(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public RoundRelativeLayout(@NotNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public RoundRelativeLayout(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        this.initialize(attrs, defStyleAttr);
    }

    @SuppressLint({"NewApi"})
    public RoundRelativeLayout(@NotNull Context context, @NotNull AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        this.initialize(attrs, defStyleAttr);
    }

    /**
     * Views created in code pass null attrs and keep radius 0. The default style resource is 0, so
     * only the given defStyle attribute supplies defaults.
     */
    private final void initialize(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout, defStyle, 0);
            Intrinsics.checkNotNullExpressionValue(array, "context.obtainStyledAttr…ativeLayout, defStyle, 0)");
            // setRadius runs before the first layout, while width and height are still 0, so the
            // path only matches the view once onSizeChanged rebuilds it.
            this.setRadius(array.getDimension(R.styleable.RoundRelativeLayout_radius, 0.0F));
            array.recycle();
        }

    }

    private final void updatePath() {
        this.path.reset();
        // For example, a 200x100 view with 10px padding on every side gives the rect (10, 10, 190,
        // 90). The same radius is used for both corner axes.
        this.rect.set((float) this.getPaddingLeft(), (float) this.getPaddingTop(), (float) this.getWidth() - (float) this.getPaddingRight(), (float) this.getHeight() - (float) this.getPaddingBottom());
        this.path.addRoundRect(this.rect, this.radius, this.radius, Path.Direction.CW);
        this.path.close();
    }

    protected void dispatchDraw(@NotNull Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The canvas is saved before clipping and restored afterwards, so the clip only affects
        // the children drawn by super.dispatchDraw and not later drawing on the same canvas.
        int save = canvas.save();
        if (this.isRound) {
            canvas.clipPath(this.path);
        }

        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    public final float getRadius() {
        return this.radius;
    }

    public final boolean isRound() {
        return this.isRound;
    }

    @SuppressLint({"NewApi"})
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.updatePath();
    }

    /**
     * Padding moves the rect's inset, so the path must be rebuilt whenever the padding changes.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        this.updatePath();
    }

    public final void setRadius(float radius) {
        this.radius = radius;
        this.updatePath();
        this.invalidate();
    }

    /**
     * The path does not depend on this flag, so only a redraw is needed.
     */
    public final void setRound(boolean isRound) {
        this.isRound = isRound;
        this.invalidate();
    }
}
