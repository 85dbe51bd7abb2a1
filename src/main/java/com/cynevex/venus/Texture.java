/*
 * Uploads a Bitmap as a 2D GL texture with linear filtering and keeps the texture's handle.
 */
package com.cynevex.venus;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** A GL texture made from a Bitmap; needs a current GL context. */
final class Texture {
	int handle;

	Texture(Bitmap bitmap) {
		int[] handles = new int[1];
		GLES20.glGenTextures(1, handles, 0);
		handle = handles[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// A linear min filter uses no mipmaps, so level 0 alone completes the texture, which stays
		// bound afterwards.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
}
