/*
 * Provides a mutable 3D float vector, with normalizing and turning of a point about a line;
 * Matrix4.rotation builds its matrices from rotateAround.
 */
package com.cynevex.venus;

final class Vector3 {
	float x;
	float y;
	float z;

	Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	static Vector3 normalize(Vector3 v) {
		// A zero vector gives length 0 and NaN components.
		float length = (float)Math.sqrt(v.x*v.x + v.y*v.y + v.z*v.z);
		return new Vector3(v.x/length, v.y/length, v.z/length);
	}

	/**
	 * Turns point by angle radians about the line through origin along axis, by the right-hand
	 * rule: counter-clockwise seen from the axis tip (Rodrigues' formula).
	 */
	static Vector3 rotateAround(Vector3 point, Vector3 origin, Vector3 axis, float angle) {
		// Because the axis is normalized here, callers may pass any non-zero length.
		Vector3 k = Vector3.normalize(axis);
		float px = point.x - origin.x;
		float py = point.y - origin.y;
		float pz = point.z - origin.z;
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		// This is the axis term k(k·p)(1 − cos); for example, a turn of π/2 about z takes (1, 0,
		// 0) to (0, 1, 0).
		float dot = (k.x*px + k.y*py + k.z*pz) * (1.0f - cos);
		return new Vector3(
				origin.x + px*cos + (k.y*pz - k.z*py)*sin + k.x*dot,
				origin.y + py*cos + (k.z*px - k.x*pz)*sin + k.y*dot,
				origin.z + pz*cos + (k.x*py - k.y*px)*sin + k.z*dot);
	}
}
