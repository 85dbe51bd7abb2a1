/*
 * JUnit tests of the sphere mesh and the turn math. They check the vertex layout Mesh packs, that
 * each index fan winds outward, the length of the index list, and the order in which
 * Matrix4.multiply applies two turns.
 */
package com.cynevex.venus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobeTest {
	private static final float EPS = 1e-5f;

	@Test
	public void sphereVerticesAreLaidOutAsDrawNodeReadsThem() {
		Mesh sphere = SceneRenderer.createSphere();

		assertEquals(8, sphere.stride);
		// This is the vertex count the index checks below rely on.
		assertEquals(1703, sphere.vertexCount);
		assertEquals(1, sphere.renderFlags & 0x1);
		// longitude 8 (column 1), latitude 90 (row 18): on the equator, u = 8/360, v = 0.5
		int at = (37 + 18) * sphere.stride;
		float[] d = sphere.vertexData;
		float length = (float)Math.sqrt(d[at]*d[at] + d[at + 1]*d[at + 1] + d[at + 2]*d[at + 2]);
		assertEquals(1.0f, length, EPS);
		// On a unit sphere the outward normal equals the position, so floats 3 to 5 must match
		// floats 0 to 2.
		assertArrayEquals(new float[] { d[at], d[at + 1], d[at + 2] }, new float[] { d[at + 3], d[at + 4], d[at + 5] }, EPS);
		assertEquals(8.0f / 360.0f, d[at + 6], EPS);
		assertEquals(0.5f, d[at + 7], EPS);
	}

	@Test
	public void everyFanWindsCounterClockwiseSeenFromOutsideAndTheListEndsAtTheZeroCount() {
		Mesh sphere = SceneRenderer.createSphere();
		float[] d = sphere.vertexData;
		short[] indices = sphere.indices;

		int fans = 0;
		int i = 0;
		while (indices[i] != 0) {
			int count = indices[i];
			// Each run is either a triangle or a quad fan.
			assertTrue("run of " + count + " at " + i, count == 3 || count == 4);
			int a = indices[i + 1] * sphere.stride;
			// This splits the fan into triangles (a, b, c) that share its first vertex; a quad
			// gives two of them.
			for (int k = 2; k < count; k++) {
				int b = indices[i + k] * sphere.stride;
				int c = indices[i + k + 1] * sphere.stride;
				float ux = d[b] - d[a], uy = d[b + 1] - d[a + 1], uz = d[b + 2] - d[a + 2];
				float vx = d[c] - d[a], vy = d[c + 1] - d[a + 1], vz = d[c + 2] - d[a + 2];
				float nx = uy*vz - uz*vy, ny = uz*vx - ux*vz, nz = ux*vy - uy*vx;
				// The cross product (b − a) × (c − a) is dotted with three times the centroid; a
				// positive result means the normal points away from the origin.
				float outward = nx*(d[a] + d[b] + d[c]) + ny*(d[a + 1] + d[b + 1] + d[c + 1]) + nz*(d[a + 2] + d[b + 2] + d[c + 2]);
				assertTrue("fan at " + i + " faces inward", outward > 0);
			}
			fans++;
			// Skips the count and its indices to reach the next run's count.
			i += count + 1;
		}
		assertEquals(45 * 36, fans);
		// i stops on the ending 0; 8010 shorts means 1530 quad runs of 5 plus 90 triangle runs of
		// 4, which together make 1620 fans.
		assertEquals(8010, i);
	}

	@Test
	public void aDragTurnIsTheYTurnFollowedByTheXTurn() {
		float quarter = (float)(Math.PI / 2);
		Vector3 origin = new Vector3(0, 0, 0);
		// as TouchSurfaceView composes it: multiply(y-axis turn, x-axis turn)
		Matrix4 turn = Matrix4.multiply(Matrix4.rotation(origin, new Vector3(0, 1, 0), quarter),
				Matrix4.rotation(origin, new Vector3(1, 0, 0), quarter));

		// (0, 0, 1) goes right to (1, 0, 0) by the y turn, which the x turn leaves in place;
		// the other order would take it down to (0, -1, 0).
		assertArrayEquals(new float[] { 1, 0, 0, 0 }, turn.data[2], EPS);
		// (0, 1, 0) stays by the y turn and goes to (0, 0, 1) by the x turn.
		assertArrayEquals(new float[] { 0, 0, 1, 0 }, turn.data[1], EPS);
	}
}
