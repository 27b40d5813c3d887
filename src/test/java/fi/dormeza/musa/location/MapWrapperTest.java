/*
 * Robolectric tests for the gesture events MapWrapper reports while a touch passes through it to
 * the view it wraps. setUp puts a clickable full-size child inside the wrapper, so touches have a
 * target, and records listener callbacks as strings in mEvents. touch() sends one event straight
 * to the wrapper; tests then compare the full event list after each step.
 */
package fi.dormeza.musa.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapWrapperTest {

	private MapWrapper mWrapper;
	private final List<String> mEvents = new ArrayList<String>();
	/**
	 * The time of the last ACTION_DOWN, reused by later events so they form one gesture.
	 */
	private long mDownTime;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mWrapper = new MapWrapper(activity);
		// The wrapped map takes the touches
		View map = new View(activity);
		map.setClickable(true);
		mWrapper.addView(map, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		activity.setContentView(mWrapper);
		shadowOf(Looper.getMainLooper()).idle();
		mWrapper.setOnMapGestureListener(new MapWrapper.OnMapGestureListener() {
			public void onMapMovementStarted() { mEvents.add("started"); }
			public void onMapMovementEnded() { mEvents.add("ended"); }
			public void onMapPressed() { mEvents.add("pressed"); }
			public void onMapReleased() { mEvents.add("released"); }
		});
	}

	private void touch(int action, int y) {
		// Non-down events keep the earlier down time, as a real gesture would.
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownTime = now;
		}
		mWrapper.dispatchTouchEvent(MotionEvent.obtain(mDownTime, now, action, 100, y, 0));
		// Puts 10 ms of clock time between events so successive events have distinct times, which
		// velocity and long-press timing depend on.
		SystemClock.sleep(10);
	}

	@Test
	public void pressScrollFlingAndRelease() {
		touch(MotionEvent.ACTION_DOWN, 100);
		// A press is reported as soon as the finger goes down, before any movement.
		assertEquals(Arrays.asList("pressed"), mEvents);
		// A 60 px move counts as starting movement.
		touch(MotionEvent.ACTION_MOVE, 160);
		assertEquals(Arrays.asList("pressed", "started"), mEvents);
		// A fast swipe: the release flings, which does not start the movement again
		touch(MotionEvent.ACTION_MOVE, 260);
		touch(MotionEvent.ACTION_MOVE, 360);
		// 100 px per 10 ms makes the release a fling. "ended" and "released" still come exactly
		// once each, and no second "started" appears.
		touch(MotionEvent.ACTION_UP, 360);
		assertEquals(Arrays.asList("pressed", "started", "ended", "released"), mEvents);
		// The next press is reported again
		touch(MotionEvent.ACTION_DOWN, 100);
		// Index 4 holds the first event of the new gesture.
		assertEquals("pressed", mEvents.get(4));
	}

	@Test
	public void longPressMovesAndCancelEndsItLikeRelease() {
		touch(MotionEvent.ACTION_DOWN, 100);
		// Holding still for one second of looper time acts as a long press and reports movement
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("pressed", "started"), mEvents);
		// A cancel produces the same "ended" then "released" as a lifted finger.
		touch(MotionEvent.ACTION_CANCEL, 100);
		assertEquals(Arrays.asList("pressed", "started", "ended", "released"), mEvents);
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 160);
		assertEquals(Arrays.asList("pressed", "started", "ended", "released", "pressed", "started"), mEvents);
	}
}
