/*
 * Turns raw touches on a RecyclerView into item tap and long-press callbacks, using a
 * GestureDetector to tell the two apart and finding the item view under the touch point. It
 * watches touches without consuming them, so the list still scrolls normally.
 */
package com.al.obdroad.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
		public void onItemLongPress(View view, int position);
	}
	private OnItemClickListener listener;
	private GestureDetector gestureDetector;
	public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
		this.listener = listener;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// Returning true here makes gestureDetector.onTouchEvent return true on the finger-up
			// of a tap, which is what triggers onItemClick.
			@Override public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override public void onLongPress(MotionEvent e) {
				View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if(child != null && RecyclerItemClickListener.this.listener != null) {
					RecyclerItemClickListener.this.listener.onItemLongPress(child, recyclerView.getChildAdapterPosition (child));
				}
			}
		});
	}
	@Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		View childView = view.findChildViewUnder(e.getX(), e.getY());

		if(childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
			listener.onItemClick(childView, view.getChildAdapterPosition(childView));
		}

		// Returning false never intercepts, so child views and scrolling keep receiving events.
		return false;
	}

	@Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

}
