package fine.radio.bigband;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always looks focused and seems to be focused but does not want to take the actual focus.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always reporting focus keeps focus-dependent behaviour, such as marquee scrolling, running
     * without taking real focus.
     */
    @Override
    public boolean isFocused() { return true;}

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Focus loss is not passed on, so the view never drops its focused state.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same applies to window focus: only gains are passed on.
        if (focused) super.onWindowFocusChanged(focused);
    }
}
