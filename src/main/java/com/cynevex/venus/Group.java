/*
 * A plain scene node whose arrays hold eight slots, with counts telling how many are used.
 */
package com.cynevex.venus;

/** A node of the scene: its view applies to its meshes and, after its parent's, to its subgroups. */
final class Group {
	Matrix4 view = Matrix4.identity();
	Mesh[] renderables = new Mesh[8];
	int renderableCount = 0;
	Group[] children = new Group[8];
	int childCount = 0;
}
