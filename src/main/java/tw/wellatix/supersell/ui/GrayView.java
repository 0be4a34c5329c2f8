/*
 * A plain View that claims every touch event, so touches on it do not pass to views behind it.
 */
package tw.wellatix.supersell.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GrayView extends View {
    public GrayView(Context context) {
        super(context);
    }

    public GrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GrayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true without calling super marks each event consumed, and this view's own touch
     * listeners and onTouchEvent never run.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        return true;
    }
}
