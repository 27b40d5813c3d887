/*
 * Keeps the start point of a touch, tells a drag from a tap by how far a later point lies from it,
 * and snaps a moved position to a grid sized in dp. setIsDragGestureStartPoint must come before
 * isDragGesture, or the distance is measured from 0,0.
 */
package fi.dormeza.musa.utils;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;

/**
 * Tells a drag from a tap and snaps dragged positions to a grid.
 */
public class GestureHelper {

	// Logger
	private static final String DTAG = "GestureHelper";

	// Grid step in dp
	private static final int GRID_STEP_DP = 10;

	// Grid step in pixels
	private final int mGridStep;

	// Distance in pixels a touch moves before it is a drag
	private final int mDragThreshold;

	/**
	 * Start point set by setIsDragGestureStartPoint, from which isDragGesture measures.
	 */
	private int mStartX = 0;

	private int mStartY = 0;

	/**
	 * Constructor
	 * 
	 * @param context Context
	 */
	public GestureHelper(Context context) {
		// At density 2.0 the 10 dp step is 20 px. It is at least 1, so getPositionInGrid never
		// divides by zero.
		mGridStep = Math.max(1, Math.round(GRID_STEP_DP * context.getResources().getDisplayMetrics().density));
		mDragThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Sets the point where a possible drag starts.
	 * 
	 * @param x Raw x
	 * @param y Raw y
	 */
	public void setIsDragGestureStartPoint(int x, int y) {
		mStartX = x;
		mStartY = y;
	}

	/**
	 * Returns true when the point is farther than the drag threshold from the start point.
	 * 
	 * @param x Raw x
	 * @param y Raw y
	 * @return Boolean
	 */
	public boolean isDragGesture(int x, int y) {
		final int dx = x - mStartX;
		final int dy = y - mStartY;
		// Squares compare the straight-line distance without a square root: with a 16 px
		// threshold, a move of 10 by 13 gives 269 > 256 and counts as a drag.
		final boolean drag = dx * dx + dy * dy > mDragThreshold * mDragThreshold;
		Log.d(DTAG, "isDragGesture: " + drag);
		return drag;
	}

	/**
	 * Returns the position moved by the whole grid steps that fit in delta. For example, with a
	 * 10 px step, position 100 and delta 13 give 110, and delta -13 gives 90.
	 * 
	 * @param position Position
	 * @param delta Movement
	 * @return New position
	 */
	public int getPositionInGrid(int position, int delta) {
		// Integer division truncates toward zero, so any delta shorter than one step leaves the
		// position unchanged.
		return position + delta / mGridStep * mGridStep;
	}
}
