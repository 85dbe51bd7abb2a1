/*
 * Provides column-major 4x4 float matrices for turning the globe: identity, product, and a turn
 * about any line built from Vector3.rotateAround so that both agree. VenusRenderer folds each drag
 * turn into the globe's view with multiply.
 */
package com.cynevex.venus;

final class Matrix4 {
	/** data[i] is the i-th column, so data[i][j] is row j of column i. */
	float[][] data = new float[4][4];

	static Matrix4 identity() {
		Matrix4 m = new Matrix4();
		for (int i = 0; i < 4; i++) {
			m.data[i][i] = 1.0f;
		}
		return m;
	}

	/**
	 * The turn a and then the turn b, which is b * a for column vectors.
	 */
	static Matrix4 multiply(Matrix4 a, Matrix4 b) {
		Matrix4 m = new Matrix4();
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 4; r++) {
				float sum = 0.0f;
				for (int k = 0; k < 4; k++) {
					// This sums row r of b times column c of a, so m = b * a; for example,
					// multiply(identity, b) gives b.
					sum += b.data[k][r] * a.data[c][k];
				}
				m.data[c][r] = sum;
			}
		}
		return m;
	}

	/**
	 * The same turn as Vector3.rotateAround. Columns 0 to 2 are the turned unit axes, and column 3
	 * is where the point (0, 0, 0) goes, which holds the shift of a turn about an offset origin.
	 */
	static Matrix4 rotation(Vector3 origin, Vector3 axis, float angle) {
		// Starting from identity keeps row 3 at 0, 0, 0, 1.
		Matrix4 m = Matrix4.identity();
		Vector3 zero = new Vector3(0.0f, 0.0f, 0.0f);
		for (int i = 0; i < 3; i++) {
			Vector3 unit = new Vector3(i == 0 ? 1.0f : 0.0f, i == 1 ? 1.0f : 0.0f, i == 2 ? 1.0f : 0.0f);
			Vector3 turned = Vector3.rotateAround(unit, zero, axis, angle);
			m.data[i][0] = turned.x;
			m.data[i][1] = turned.y;
			m.data[i][2] = turned.z;
		}
		// Turning the point (0, 0, 0) about the offset line gives the shift; when origin is zero,
		// the shift stays zero.
		Vector3 shift = Vector3.rotateAround(zero, origin, axis, angle);
		m.data[3][0] = shift.x;
		m.data[3][1] = shift.y;
		m.data[3][2] = shift.z;
		return m;
	}
}
