/*
 * Holds the camera's start pose and field of view; VenusRenderer passes eye, dir and up on to
 * SceneRenderer.
 */
package com.cynevex.venus;

/** Starts three units back on +z, looking at the unit globe at the origin. */
final class Camera {
	/** In degrees. */
	float fieldOfView;
	Vector3 eye = new Vector3(0.0f, 0.0f, 3.0f);
	Vector3 dir = new Vector3(0.0f, 0.0f, -1.0f);
	Vector3 up = new Vector3(0.0f, 1.0f, 0.0f);

	Camera(float fieldOfView) {
		this.fieldOfView = fieldOfView;
	}

	/** Makes dir and up unit length; eye stays where it is, outside the globe. */
	void normalize() {
		// A zero-length vector here gives NaN components.
		dir = Vector3.normalize(dir);
		up = Vector3.normalize(up);
	}
}
