/*
 * Checks whether a touch on a dialog's view lands inside its content area. Touches inside return
 * false and continue through normal handling. Touches outside are copied, rewritten and passed to
 * Dialog.onTouchEvent.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    /**
     * The left and top offsets taken from the constructor's rect are added to the content view's
     * position, so the bounds line up with the event coordinates.
     */
    public final int left;
    public final int top;
    public final int touchSlop;

    public DialogTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        ViewConfiguration vc = ViewConfiguration.get(dialog.getContext());
        // This is the distance outside a window that a touch must land before it counts as
        // outside.
        this.touchSlop = vc.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View contentView = view.findViewById(android.R.id.content);
        // For example, with left 24, a content view left of 0 and a width of 300, x values from 24
        // to 324 count as inside.
        RectF rc = new RectF(
                left + contentView.getLeft(),
                top + contentView.getTop(),
                left + contentView.getLeft() + contentView.getWidth(),
                top + contentView.getTop() + contentView.getHeight()
        );

        if (rc.contains(event.getX(), event.getY()))
            return false;

        // Changes go to a copy, so the original event passed in is not altered.
        MotionEvent ev = MotionEvent.obtain(event);
        ev.setAction(MotionEvent.ACTION_OUTSIDE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ev.setAction(MotionEvent.ACTION_DOWN);
            // Before API 28, report the touch as a down event placed outside the window's touch slop.
            ev.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(ev);
    }

}
