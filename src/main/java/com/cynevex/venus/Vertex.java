/*
 * Plain per-vertex input that Mesh packs into its float array.
 */
package com.cynevex.venus;

final class Vertex {
	Vector3 position = new Vector3(0.0f, 0.0f, 0.0f);
	Vector3 normal = new Vector3(0.0f, 0.0f, 0.0f);
	float u;
	float v;
}
