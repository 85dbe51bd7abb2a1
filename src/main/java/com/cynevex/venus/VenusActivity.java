/*
 * The entry activity makes a TouchSurfaceView its whole content and passes pause and resume on to
 * it.
 */
package com.cynevex.venus;

import android.app.Activity;
import android.os.Bundle;

/** The launcher: the globe full screen. */
public final class VenusActivity extends Activity {
	private TouchSurfaceView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// view is set only here, and onPause and onResume rely on it being non-null.
		view = new TouchSurfaceView(this);
		setContentView(view);
	}

	// GLSurfaceView must hear of these to stop and restart its GL thread.
	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}
}
