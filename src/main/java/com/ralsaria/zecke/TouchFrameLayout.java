/*
 * Frame layout that reports the start and end of each touch gesture to its hosting context while
 * passing every event on to its children unchanged.
 */
package com.ralsaria.zecke;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * This FrameLayout can be used to monitor touch events.
 *
 */
public class TouchFrameLayout extends FrameLayout {
    public interface TouchListener {
        public void onTouchDown();
        public void onTouchUp();
    }

    private final TouchListener listener;
    private long lastEventTime = 0;

    public TouchFrameLayout(Context context) {
        super(context);
        try {
            // The context given at construction must implement TouchListener; otherwise a
            // ClassCastException naming the context is thrown.
            this.listener = (TouchListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TouchListener");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // getAction is compared unmasked, so only the first pointer going down and the last going
        // up reach the listener; moves and extra pointers do not.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
