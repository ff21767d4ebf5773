/*
 * Paints a scrim drawable over the system-window insets around a LinearLayout's content.
 * initAttributes reads the drawable from the same styleable the frame variant uses and leaves
 * drawing off. fitSystemWindows stores a copy of the insets, turns drawing on when a scrim exists
 * and requests a redraw. draw then fills four strips along the edges after the children are drawn.
 * The scrim has this view as its callback only while the view is attached to a window.
 */
package fine.radio.bigband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Comes from the insetForeground attribute; while it is null, draw paints nothing.
     */
    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every strip, so draw allocates nothing per frame.
     */
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the scrim drawable from the ScrimInsetsFrameLayout styleable. Drawing stays
     * off until fitSystemWindows supplies insets and finds a scrim.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a == null){
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the scrim lies over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: width 1080, height 1920 and insets top 63, bottom 126 give a top strip from y 0
        // to 63 and a bottom strip from y 1794 to 1920, both full width. The side strips fill y 63
        // to 1794.
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The translation by the scroll offset keeps the strips at the view's edges while
            // content scrolls; restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the passed Rect do not affect drawing.
        // Returning true without calling super marks the insets consumed and applies no padding
        // from them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // As the callback, this view is invalidated when the drawable asks to redraw.
        if(scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Clearing the callback on detach drops the drawable's reference to this view.
        if(scrim != null) {
            scrim.setCallback(null);
        }
    }

    public interface OnInsetsCallback {
    }
}
