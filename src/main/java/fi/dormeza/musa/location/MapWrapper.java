package fi.dormeza.musa.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layout wrapper for map to indcate when user is interacting with map.
 * 
 */
public class MapWrapper extends FrameLayout {

	// Fields.
	// mIsMoving: Is the event flow moving or already ended.
	// mIsFlinging: Is the event flow flinging or already ended.
	// mMapGestureListener: Map gesture listener.
	// mGestureDetector: Gesture detector for map gestures.
	private boolean mIsMoving = false;
	private boolean mIsFlinging = false;
	private OnMapGestureListener mMapGestureListener = null;
	/**
	 * Field initializers run after super(), so getContext() already returns the constructor's
	 * context.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			handleMapPressed();
			// Returning false here and in the other callbacks means the detector only observes the
			// gestures and never consumes them.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling with zero velocity in both axes counts as the end of movement. Any other
			// fling counts as movement.
			if (velocityX == 0 && velocityY == 0) {
				handleMovementEnded();
			} else {
				handleMovementStarted();
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			handleMovementStarted();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			handleMovementStarted();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// Ignore
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Ignore
			return false;
		}
	});

	public MapWrapper(Context context) {
		super(context);
	}

	public MapWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set map gesture listener.
	 * 
	 * @param listener OnMapGestureListener
	 */
	public void setOnMapGestureListener(OnMapGestureListener listener) {
		mMapGestureListener = listener;
	}

	/**
	 * Map tapped. This method is called from the gesture detector and does nothing if current flow is moving or flinging.
	 */
	private void handleMapPressed() {
		// A press that arrives while the map is moving is not reported.
		if (!mIsMoving && !mIsFlinging && mMapGestureListener != null) {
			mMapGestureListener.onMapPressed();
		}
	}

	/**
	 * Map movement started. This method is called from the gesture detector and does nothing if current flow is already moving.
	 */
	private void handleMovementStarted() {
		if (!mIsMoving) {
			mIsMoving = true;
			if (mMapGestureListener != null) {
				mMapGestureListener.onMapMovementStarted();
			}
		}
	}

	/**
	 * Map movement ended and the map cursor has possibly changed. This method does nothing
	 * if current flow is not moving or is flinging.
	 */
	private void handleMovementEnded() {
		if (mIsMoving && !mIsFlinging) {
			mIsMoving = false;
			if (mMapGestureListener != null) {
				mMapGestureListener.onMapMovementEnded();
			}
		}
	}

	/**
	 * Map release callback. This method is called from onInterceptTouchEvent when the touch is released or cancelled.
	 */
	private void handleMapReleased() {
		if (mMapGestureListener != null) {
			mMapGestureListener.onMapReleased();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			// Every intercepted event is fed to the detector before the default interception
			// decision.
			mGestureDetector.onTouchEvent(ev);
		}
		// Only the last pointer going up matches ACTION_UP; a cancelled touch stream ends the same
		// way. Movement end is reported before release, so listeners see ended then released.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			handleMovementEnded();
			handleMapReleased();
		}
		// The default result lets the wrapped map keep receiving the touch stream.
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Interface for handling map gestures.
	 */
	public interface OnMapGestureListener {

		/**
		 * Map is being moved. This method is called when current flow is not already moving.
		 */
		public void onMapMovementStarted();

		/**
		 * Map movement ended and the map cursor has possibly changed.
		 */
		public void onMapMovementEnded();

		/**
		 * Map tap callback. This method is only called when current flow is not flinging or moving during actual tap.
		 */
		public void onMapPressed();

		/**
		 * Map release callback. This method is called when the touch is released.
		 */
		public void onMapReleased();

	}

}
