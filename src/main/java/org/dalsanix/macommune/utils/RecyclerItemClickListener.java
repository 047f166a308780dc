/*
 * Turns a single tap on a RecyclerView row into a callback with the row's view and adapter
 * position, without consuming the touch. onInterceptTouchEvent feeds every event to the
 * GestureDetector and calls the listener when the detector reports a completed single tap. Because
 * it returns false each time, scrolling and the rows' own touch handling keep working.
 */
package org.dalsanix.macommune.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transmet le toucher simple d'une ligne d'un RecyclerView avec la position de cette ligne.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector's onTouchEvent return true for the up
                // event of a single tap, which is the trigger checked below.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(childView);
            // NO_POSITION is returned while the row has no settled adapter position, for example
            // during an adapter change; such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(childView, position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
