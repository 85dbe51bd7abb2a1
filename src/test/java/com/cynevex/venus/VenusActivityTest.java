/*
 * Robolectric tests that launch VenusActivity, drive its renderer's callbacks by hand and send
 * synthetic move events to the view. They check the first frame's fan count, drag turns, twist,
 * pinch zoom and touch resets. A GLES20 shadow counts triangle-fan draws. VenusRenderer's static
 * state is shared across tests, so start resets viewMatrix and the fan counter before each test.
 */
package com.cynevex.venus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.nio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as the phone would, but Robolectric's GLSurfaceView never gets a surface, so each
 * test hands the view's renderer the callbacks of the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VenusActivityTest.CountingGLES20.class)
public class VenusActivityTest {
	private static final float EPS = 1e-5f;

	/** Robolectric's GLES20 stand-in, counting the fans drawn. */
	@Implements(GLES20.class)
	public static class CountingGLES20 extends ShadowGLES20 {
		/**
		 * The counter is static, so start zeroes it before the counted frame.
		 */
		static int fans;

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
			if (mode == GLES20.GL_TRIANGLE_FAN) {
				// Other draw modes are ignored; startDrawsTheGlobe expects one fan call for each
				// run in the sphere's index list.
				fans++;
			}
		}
	}

	private TouchSurfaceView view;
	private VenusRenderer renderer;

	/** Launches VenusActivity and draws its first frame on an 800 x 480 surface. */
	@Before
	public void start() {
		// viewMatrix is static and may still hold a turn from an earlier test; resetting it keeps
		// the first frame unturned.
		VenusRenderer.viewMatrix = Matrix4.identity();
		VenusActivity activity = Robolectric.buildActivity(VenusActivity.class).setup().get();
		// The first child of the content frame is the view that onCreate set.
		view = (TouchSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// renderer is a private field of the view, so it is read by reflection.
		renderer = ReflectionHelpers.getField(view, "renderer");
		// VenusRenderer's callbacks ignore both arguments, so null is enough.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		// The counter is zeroed after surface setup so that only the first frame's fans count.
		CountingGLES20.fans = 0;
		renderer.onDrawFrame(null);
	}

	private static MotionEvent move(float... xy) {
		// Takes x, y pairs, one per pointer with ids 0, 1 and so on; for example, move(300, 200,
		// 500, 280) is two fingers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event is ACTION_MOVE at time 0, whatever the pointer count.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startDrawsTheGlobe() {
		assertEquals(45 * 36, CountingGLES20.fans);
		assertEquals(3, renderer.globe.renderables[0].textureCount);
		assertEquals(1, VenusRenderer.world.lightCount);
	}

	@Test
	public void dragTurnsTheGlobeTheWayTheFingerWentOnceAfterTheTurnsSoFar() {
		view.dispatchTouchEvent(move(400, 240));
		// The 80 px difference between the two one-finger moves is what gives the turn.
		view.dispatchTouchEvent(move(480, 240));
		renderer.onDrawFrame(null);
		// 80 px right on an 800 px view is a turn of 0.3 about y: the front (0, 0, 1) goes right.
		float[] front = { (float)Math.sin(0.3), 0, (float)Math.cos(0.3), 0 };
		assertArrayEquals(front, renderer.globe.view.data[2], EPS);

		// A frame with no new move must leave the view as it was.
		renderer.onDrawFrame(null);
		assertArrayEquals(front, renderer.globe.view.data[2], EPS);

		// 48 px down on a 480 px view turns 0.3 about x after the turn so far: the front goes down.
		view.dispatchTouchEvent(move(480, 288));
		renderer.onDrawFrame(null);
		// Since y = 0, an x turn of 0.3 gives y' = −z sin 0.3 and z' = z cos 0.3, and x stays the
		// same.
		float[] down = { front[0], -(float)Math.sin(0.3) * front[2], (float)Math.cos(0.3) * front[2], 0 };
		assertArrayEquals(down, renderer.globe.view.data[2], EPS);
	}

	@Test
	public void twistRollsTheCameraUpAroundTheViewDirection() {
		Vector3 up = VenusRenderer.cameraNode.up;
		// Both fingers keep the same spread and midpoint while the line between them tilts from
		// sloping down to sloping up, so the gesture is a pure twist.
		view.dispatchTouchEvent(move(300, 200, 500, 280));
		view.dispatchTouchEvent(move(300, 280, 500, 200));
		Vector3 rolled = VenusRenderer.cameraNode.up;
		// A dot product away from 1 shows that up has moved; the next checks confirm it stays
		// perpendicular to dir and of unit length.
		assertNotEquals(up.x*rolled.x + up.y*rolled.y + up.z*rolled.z, 1.0f, 0.01f);
		Vector3 dir = VenusRenderer.world.cameraDir;
		assertEquals(0.0f, dir.x*rolled.x + dir.y*rolled.y + dir.z*rolled.z, EPS);
		assertEquals(1.0f, rolled.x*rolled.x + rolled.y*rolled.y + rolled.z*rolled.z, EPS);

		renderer.onDrawFrame(null);
		// The frame must read the very object the twist stored.
		assertSame(rolled, SceneRenderer.cameraUp);
	}

	@Test
	public void pinchNarrowsTheFieldOfViewAndRebuildsTheProjectionWithinItsClamp() {
		float fieldOfView = SceneRenderer.fieldOfView;
		view.dispatchTouchEvent(move(350, 240, 450, 240));
		// The spread doubles from 100 px to 200 px, and the field of view is expected to shrink by
		// a factor of sqrt(0.5).
		view.dispatchTouchEvent(move(300, 240, 500, 240));
		assertEquals(fieldOfView * (float)Math.sqrt(0.5), SceneRenderer.fieldOfView, EPS);
		// frustumM's [5] is 2 near / (top - bottom) = 1 / tan(fov / 2)
		assertEquals(1 / Math.tan(SceneRenderer.fieldOfView / 2), SceneRenderer.projectionMatrix[5], EPS);

		// The spread falls from 200 px to 4 px, and the expected field of view is the clamp's
		// upper end.
		view.dispatchTouchEvent(move(398, 240, 402, 240));
		assertEquals(1.4415927f, SceneRenderer.fieldOfView, EPS);
	}

	@Test
	public void liftingAFingerOrAThirdFingerStartsTheNextMoveFromZero() {
		view.dispatchTouchEvent(move(400, 240));
		// After ACTION_UP, the move to x = 100 must not turn anything, so column 2 of viewMatrix
		// is still the z axis.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 240, 0));
		view.dispatchTouchEvent(move(100, 240));
		assertArrayEquals(new float[] { 0, 0, 1, 0 }, VenusRenderer.viewMatrix.data[2], EPS);

		// After a three-finger move, the one-finger jump to x = 700 also yields no turn.
		view.dispatchTouchEvent(move(100, 240, 200, 240, 300, 240));
		view.dispatchTouchEvent(move(700, 240));
		assertArrayEquals(new float[] { 0, 0, 1, 0 }, VenusRenderer.viewMatrix.data[2], EPS);
	}
}
