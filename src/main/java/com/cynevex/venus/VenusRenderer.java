/*
 * Renders the Venus globe on the GL thread. GLSurfaceView calls the three callbacks in order:
 * onSurfaceCreated calls world.initProgram and builds a three-texture sphere and one light,
 * onSurfaceChanged sets the viewport and camera, and onDrawFrame folds the pending drag turn into
 * the globe and draws it. Static fields carry state across new views and renderers, while globe
 * belongs to this instance.
 */
package com.cynevex.venus;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread. The scene, the pending drag turn and the camera are static, shared with
 * TouchSurfaceView, which writes them on the UI thread.
 */
final class VenusRenderer implements GLSurfaceView.Renderer {
	/** Made once, so a new view does not zero the view size that touch handling divides by. */
	static SceneRenderer world = new SceneRenderer();

	/** The turn of the last drag move, folded into the globe by the next frame. */
	static Matrix4 viewMatrix = Matrix4.identity();

	static Camera cameraNode = new Camera(45.0f);

	/** Bump level from 0 (vertex normals only) to 100 (normal map only). */
	static int sphereDetail = 50;

	private final Context context;

	/**
	 * This is the root that is drawn; its view collects every drag turn since the surface was
	 * created.
	 */
	final Group globe = new Group();

	VenusRenderer(Context context) {
		this.context = context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// This runs for each new GL context, so the program and textures are made again each time.
		world.initProgram();

		Mesh sphere = SceneRenderer.createSphere();
		// The texture slots keep a fixed order and are loaded while the context is current, as
		// Texture requires.
		sphere.textures[0] = loadTexture(R.drawable.venus_normal);
		sphere.textures[1] = loadTexture(R.drawable.venus_surface);
		sphere.textures[2] = loadTexture(R.drawable.venus_clouds);
		sphere.textureCount = 3;

		// The light stands above, right of and behind the camera, in world space.
		world.lights[0].position = new Vector3(4.0f, 3.0f, 5.0f);
		world.lightCount = 1;

		// Slot 0 is overwritten on each surface creation, so the globe never holds a second
		// sphere.
		globe.renderables[0] = sphere;
		globe.renderableCount = 1;
	}

	/**
	 * Decodes a drawable resource and uploads it, so it must run on the GL thread.
	 */
	private Texture loadTexture(int id) {
		return new Texture(BitmapFactory.decodeResource(context.getResources(), id));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// setCamera receives the new width and height each time the surface size changes.
		GLES20.glViewport(0, 0, width, height);
		SceneRenderer.setCamera(width, height, cameraNode.eye, cameraNode.dir, cameraNode.up);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// The new turn goes after the turns so far, and only once.
		globe.view = Matrix4.multiply(globe.view, viewMatrix);
		viewMatrix = Matrix4.identity();

		// A twist replaces the camera's eye and up, so the frame takes the current ones.
		SceneRenderer.cameraEye = cameraNode.eye;
		SceneRenderer.cameraUp = cameraNode.up;
		world.drawScene(globe);
	}
}
