/*
 * Packs Vertex objects into one interleaved float array and keeps index fans, a material, up to
 * four textures and child meshes. The constructor fills vertexData and keeps the given indices
 * array itself, without copying it.
 */
package com.cynevex.venus;

final class Mesh extends Renderable {
	/** Per vertex x, y, z, nx, ny, nz, u, v: drawNode reads from floats 0, 3 and 6. */
	float[] vertexData;
	int stride = 8;
	int vertexCount;
	/** Runs of a count followed by that many vertex indices, ended by a count of 0. */
	short[] indices;
	/** 0x1: drawn. */
	int renderFlags = 0x1;
	/** 0x2: skipped with its children, 0x10: no culling, 0x20: front faces culled. */
	int flags = 0;
	Material material = new Material();
	Texture[] textures = new Texture[4];
	int textureCount = 0;
	Mesh[] children = new Mesh[8];
	int childCount = 0;

	Mesh(Vertex[] vertices, short[] indices) {
		vertexCount = vertices.length;
		// stride is already 8 here, because field initializers run before the constructor body.
		vertexData = new float[vertexCount * stride];
		for (int i = 0; i < vertexCount; i++) {
			Vertex vertex = vertices[i];
			// Vertex i starts at float i * 8; for example, vertex 2 starts at float 16.
			int at = i * stride;
			vertexData[at] = vertex.position.x;
			vertexData[at + 1] = vertex.position.y;
			vertexData[at + 2] = vertex.position.z;
			vertexData[at + 3] = vertex.normal.x;
			vertexData[at + 4] = vertex.normal.y;
			vertexData[at + 5] = vertex.normal.z;
			vertexData[at + 6] = vertex.u;
			vertexData[at + 7] = vertex.v;
		}
		this.indices = indices;
	}
}
