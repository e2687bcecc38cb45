/*
 * Watches touches passing through the RecyclerView without ever claiming them, so scrolling and
 * the rows' own clicks keep working. A GestureDetector decides whether a touch is a tap or a long
 * press. Taps are reported from onInterceptTouchEvent, and long presses from the detector's own
 * callback, each with the row found under the finger.
 */
package com.map.automaticphotostamp.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.map.automaticphotostamp.interfaces.ClickListener;

/**
 * Turns a tap on a row of the RecyclerView into ClickListener.onClick and a long press into
 * onLongClick, with the row's view and adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private ClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent true for the UP event of a tap,
                // and that result is what triggers onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is found from the press position; a long press between or below rows
                // reports nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Events outside any row never reach the detector, because the && skips it. The position
        // can be RecyclerView.NO_POSITION while a row is being removed.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e))
            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        // Returning false lets the RecyclerView keep handling the event, so onTouchEvent below is
        // never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
