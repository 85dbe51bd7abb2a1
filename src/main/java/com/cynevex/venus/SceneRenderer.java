/*
 * Draws a hierarchy of groups and meshes with one GLES20 shader program that mixes bump-mapped
 * lighting, specular highlights and an edge glow, and it also builds a sphere mesh. initProgram
 * needs a current GL context and must run before drawing. The static setCamera stores the viewport
 * size and camera vectors and fills the shared projection matrix, and drawScene reads these later.
 * drawScene builds the view matrix, then drawChildren walks the groups, accumulating transforms,
 * and hands each mesh to drawNode. drawNode uploads matrices, light, material and textures, then
 * draws the mesh's zero-terminated list of triangle fans, which is the index format createSphere
 * produces.
 */
package com.cynevex.venus;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * The camera, viewport and projection fields are static, so every instance shares them, while the
 * view matrix, lights and program belong to one instance.
 */
final class SceneRenderer {
	/**
	 * GL program handle, assigned by initProgram and used by every drawNode call.
	 */
	private int program;

	int drawMode = 1;

	Texture[] textures = new Texture[100];
	int textureCount = 0;
	
	/**
	 * Passes model-space position and normal, plus the eye-space normal in vMVNormal, to the
	 * fragment shader. It also maps the eye-space light position and the eye origin back to model
	 * space through uIMVMatrix, so all lighting is done in model space.
	 */
	private final String vertexShaderSource =
			"uniform mat4 uMVPMatrix;   \n"        // Model View Projection Matrix
			+ "uniform mat4 uMVMatrix;   \t\n"
			+ "uniform mat4 uVMatrix;   \t\n"
			+ "varying mat4 vMVMatrix;   \t\n"
			+ "uniform mat4 uIMVMatrix;\t\n"
			+ "attribute vec4 aPosition; \t\n"        // Vertex Position
			+ "attribute vec3 aNormal;  \t\n"        // Vertex Normal
			+ "attribute vec2 aTex;\t\t\n"
			+ "varying vec3 vPosition;\t\n"
			+ "varying vec3 vNormal;\t\t\n"
			+ "varying vec3 vMVNormal;\t\t\n"
			+ "varying vec2 vTex;\t\t\t\n"
			+ "uniform vec4 uLightPos;  \t\n"        // Position of light in eye space
			+ "varying vec3 vLightPos;\t\n"
			+ "varying vec3 vEye;\t\n"
			+ "varying vec3 vPositionA;\t\n"
			+ "void main(){              \t\n"               // Vertex shader entry point
			+ " gl_Position = uMVPMatrix * aPosition; \n"// Multiply position by MVP matrix
			+ " vec4 position = aPosition; \n"
			+ " vPosition = vec3(position.x, position.y, position.z); \n"
			+ " vec4 normal = vec4(aNormal, 0.0); \n"
			+ " vNormal = vec3(normal.x, normal.y, normal.z); \n"
			+ " normal = uMVMatrix*vec4(aNormal, 0.0); \n"
			+ " vMVNormal = vec3(normal.x, normal.y, normal.z); \n"
			+ " vTex = aTex; \n"
			+ " vec4 lightPos = uIMVMatrix * uLightPos; \n" // bring light and eye back into model space
			+ " vLightPos = vec3(lightPos.x, lightPos.y, lightPos.z); \n"
			+ " vec4 eye = uIMVMatrix * vec4(0.0, 0.0, 0.0, 1.0); \n"
			+ " vEye = vec3(eye.x, eye.y, eye.z); \n"
			+ "}                         \n";

	/**
	 * Decodes a normal from texture unit 0 as 2c-1 per channel, with x taken from blue and
	 * negated, y from green and z from red and negated; a texel (0.5, 1.0, 0.5) gives (0, 1, 0).
	 * uBumpLevel mixes this normal with the vertex normal. Diffuse falls off as 1/(1+att·d²), so
	 * att 0.1 and d 2 give 0.714. Texture 2's red channel weights a texture-2 term against a
	 * texture-1 term. Texture 1's blue channel gates an extra highlight: b 0.225 gives 0.5. Where
	 * |vMVNormal.z| < 0.55 the colour is scaled by (|z|/0.55)^10, so 0.5 gives about 0.39.
	 */
	private final String fragmentShaderSource =
			"precision mediump float;  \t\n"
			+ "varying vec3 vLightPos;  \t\n"
			+ "varying vec3 vPosition;\t\n"
			+ "uniform vec4 uColor;  \t\t\n"
			+ "varying vec3 vNormal;   \t\n"
			+ "varying vec3 vMVNormal;\t\n"
			+ "varying vec2 vTex;\t\t\t\n"
			+ "uniform sampler2D uTextures[3];\n"
			+ "varying vec3 vEye\t;   \t\n"
			+ "uniform vec4 uLightAmbientColor;  \t\t\n"
			+ "uniform vec4 uLightDiffuseColor;  \t\t\n"
			+ "uniform vec4 uLightSpecularColor;  \t\n"
			+ "uniform float uLightAttenuation;  \t\t\n"
			+ "uniform vec4 uMaterialAmbientColor;  \t\n"
			+ "uniform vec4 uMaterialDiffuseColor; \t\n"
			+ "uniform vec4 uMaterialSpecularColor;  \t\n"
			+ "uniform vec4 uMaterialEmissiveColor;  \t\n"
			+ "uniform float uMaterialShinnes;  \t\t\n"
			+ "uniform float uBumpLevel;\t\t\t\t\n"
			+ "uniform int uTexMapping;\t\t\t\t\n"
			+ "void main()  \t\t\t\t\n"               // Fragment shader entry point
			+ "{  \t\t\t\t\t\t\n"
			+ "    vec3 normal2 = vNormal;\t\n"
			+ "\t vec3 normal = vec3(0.0, 0.0, 0.0);\t\n"
			+ "\t normal.x = -(2.0 * texture2D (uTextures[0], vTex).b - 1.0);\t\n"
			+ "\t normal.y = 2.0 * texture2D (uTextures[0], vTex).g - 1.0;\t\n"
			+ "\t normal.z = -(2.0 * texture2D (uTextures[0], vTex).r - 1.0);\t\n"
			+ "\t vec4 n = vec4(normal, 0.0); \n"
			+ "\t normal = vec3(n.x, n.y, n.z); \n"
			+ "\t normal = uBumpLevel*normal + (1.0 - uBumpLevel)*normal2; \n"
			+ "    float distance = length(vLightPos - vPosition);   \n"
			+ "    vec3 lightVector = normalize(vLightPos - vPosition);   \n"
			+ "    float diffuse = max(dot(normal, lightVector), 0.0);   \n"
			+ "    diffuse = diffuse * (1.0 / (1.0 + (uLightAttenuation * distance * distance)));   \n"
			+ "\t diffuse = clamp(diffuse, 0.0, 1.0);\n"
			+ "    float diffuse2 = max(dot(normal2, lightVector), 0.0);   \n"
			+ "    diffuse2 = diffuse2 * (1.0 / (1.0 + (uLightAttenuation * distance * distance)));   \n"
			+ "\t diffuse2 = clamp(diffuse2, 0.0, 1.0);\n"
			+ "\t vec3 E = normalize(vEye - vPosition);\n"
			+ "\t vec3 R = normalize(-reflect(lightVector, normal));\n"
			+ "    float sp = max(dot(R, E), 0.0);\n"
			+ "\t vec4 spec = vec4(1.0, 1.0, 1.0, 1.0) * pow(sp, uMaterialShinnes);\n"
			+ "\t spec = clamp(spec, 0.0, 1.0);\n"
			+ "\t vec4 specL = vec4(1.0, 1.0, 1.0, 1.0) * pow(max(dot(R, E), 0.4), 16.0);\n"
			+ "\t specL = clamp(specL, 0.0, 1.0);\n"
			+ " gl_FragColor =  texture2D(uTextures[2], vTex).r * texture2D(uTextures[2], vTex)*(vec4(0.25, 0.25, 0.25, 1.0) + uLightAmbientColor * vec4(0.9, 0.9, 0.9, 1.0) + uLightDiffuseColor * vec4(1.0, 1.0, 1.0, 1.0) * diffuse2 ) + (1.0 - texture2D(uTextures[2], vTex).r) * texture2D(uTextures[1], vTex) * (uMaterialEmissiveColor + uLightAmbientColor * uMaterialAmbientColor + uLightDiffuseColor * uMaterialDiffuseColor * diffuse  + uLightSpecularColor * vec4(1.0, 1.0, 1.0, 1.0) * spec) + uLightSpecularColor * vec4(0.6, 0.6, 0.6, 1.0) * specL * clamp((texture2D(uTextures[1], vTex).b - 0.15)/0.15, 0.0, 1.0);   \n"
			+ " float a; \n"
			+ " a = pow(abs(vMVNormal.z), 0.5); \n"
			+ " gl_FragColor = clamp(gl_FragColor  + uLightSpecularColor * (a) * (pow(sp, 1.5) * 0.5), 0.0, 1.0);\t\n"
			+ " a = pow(abs(1.0 - vMVNormal.z), 1.5); \n"
			+ " gl_FragColor = clamp(gl_FragColor  + vec4(0.67, 1.0, 1.0, 1.0) * (a) * (diffuse * 5.0), 0.0, 1.0);\t\n"
			+ " a = pow(abs(1.0 - vMVNormal.z), 2.0); \n"
			+ " gl_FragColor = clamp(gl_FragColor  + vec4(0.17, 0.3, 1.0, 1.0) * (a) * (1.3), 0.0, 1.0);\t\n"
			+ " if (abs(vMVNormal.z) < 0.55) { \n"
			+ " \tgl_FragColor = clamp(gl_FragColor * pow(abs(vMVNormal.z)/0.55 - 0.0, 10.0), 0.0, 1.0);\t\n"
			+ " }; \n" +
			"}   \n";

	/**
	 * Light uniforms are uploaded only when this is above zero, and then only from lights[0].
	 * Otherwise the program keeps whatever light values it last received.
	 */
	int lightCount = 0;
	/**
	 * The constructor fills all eight slots, but drawNode reads only index 0.
	 */
	Light[] lights = new Light[8];

	/**
	 * Static, and set to zero by every constructor call, so creating a renderer clears a size set
	 * earlier by setCamera.
	 */
	static int viewWidth = 200;

	static int viewHeight = 200;

	/**
	 * Column-major 4x4 matrix filled by setCamera and multiplied into every node's MVP in
	 * drawNode.
	 */
	static float[]projectionMatrix = new float[16];
	/**
	 * Rebuilt by drawScene on each frame before any node is drawn.
	 */
	float[] viewMatrix = new float[16];

	Camera viewpoint = new Camera(45.0f);
	Renderable[] renderObjects = new Renderable[8];

	/**
	 * These stay null until setCamera runs, and drawScene dereferences them. setCamera stores the
	 * caller's objects, not copies, so later changes to those vectors move the camera.
	 */
	static Vector3 cameraEye;
	static Vector3 cameraDir;
	static Vector3 cameraUp;

	/**
	 * Defaults only; setCamera sets near to 1 and far to 10.
	 */
	static float nearPlane = 1.0f;
	static float farPlane = 200.0f;
	/**
	 * Vertical field of view in radians (60 degrees), used as tan(fov/2) when building the
	 * frustum.
	 */
	static float fieldOfView = 1.0471976f;
	/**
	 * Width over height multiplied by the field of view; for the initial 200 by 200 this is about
	 * 1.047.
	 */
	static float aspectRatio = (float)viewWidth / (float)viewHeight * fieldOfView;

	/**
	 * Fills all eight renderable and light slots so that indices 0 to 7 are never null.
	 */
	SceneRenderer() {
		viewWidth = 0;
		viewHeight = 0;

		for (int i = 0; i < 8; i++) {
			renderObjects[i] = new Renderable();
			lights[i] = new Light();
		}
	}

	/**
	 * Compiles both shaders and links them into the program. It then enables back-face culling and
	 * depth testing as defaults, though drawNode resets the cull mode for each node.
	 */
	final void initProgram() {

		// create and compile shaders
		int vertexShader   = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER,   vertexShaderSource);
		int fragmentShader = SceneRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
		
		// create the program and attach the shaders
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		
		GLES20.glLinkProgram(program);
		
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}

	/**
	 * Creates a shader object of the given type, sets its source and compiles it, returning the
	 * handle for initProgram to attach.
	 */
	private static int compileShader(int type, String source) {

		// create a shader (either GL_VERTEX_SHADER or GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);
		
		// load and compile the shader source code
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		
		return shader;
	}

	/**
	 * Builds a symmetric frustum where top = near·tan(fov/2) and right = top·width/height. For 800
	 * by 400 with near 1, this gives top 0.577 and right 1.155. A zero height makes the bounds
	 * infinite or NaN.
	 */
	static void setCamera(int viewWidth, int viewHeight, Vector3 eye, Vector3 dir, Vector3 up) {
		SceneRenderer.viewWidth = viewWidth;
		SceneRenderer.viewHeight = viewHeight;
		SceneRenderer.nearPlane = 1.0f;
		// Overrides the default of 200, so anything farther than 10 units from the eye is clipped.
		SceneRenderer.farPlane = 10.0f;
		SceneRenderer.aspectRatio = (float)SceneRenderer.viewWidth / (float)SceneRenderer.viewHeight * SceneRenderer.fieldOfView;
		cameraEye = eye;
		cameraDir = dir;
		cameraUp = up;
		Matrix.frustumM(SceneRenderer.projectionMatrix, 0,
				-nearPlane * (float)viewWidth / (float)viewHeight * (float)Math.tan(SceneRenderer.fieldOfView/2.0f), nearPlane * (float)viewWidth / (float)viewHeight * (float)Math.tan(SceneRenderer.fieldOfView/2.0f),
				-nearPlane * (float)Math.tan(SceneRenderer.fieldOfView/2.0f),  nearPlane * (float)Math.tan(SceneRenderer.fieldOfView/2.0f),
				nearPlane, farPlane);
	}

	/**
	 * Computes MV = view·model, MVP = projection·MV and the inverse of MV, then sets uniforms and
	 * vertex pointers and draws this mesh's fans. Uniform and attribute locations are looked up by
	 * name on every call. Children get the same modelView, so a mesh child adds no transform of
	 * its own.
	 */
	private void drawNode(Mesh node, Matrix4 modelView) {
		// flag 0x2 skips the node and its children
		if ((node.flags & 0x2) == 0x2) return;

		// Flag 0x10 turns culling off and takes precedence over 0x20, which culls front faces.
		// With neither flag, back faces are culled.
		if ((node.flags & 0x10) == 0x10) {
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		} else if ((node.flags & 0x20) == 0x20) {
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_FRONT);
		} else {
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
		}

		float[] mvpMatrix = new float[16];
		float[] mvMatrix = new float[16];
		float[] inverseMVMatrix = new float[16];
		float[] vMatrix = this.viewMatrix;
		float[] modelMatrix = new float[16];

		// android.opengl.Matrix treats arrays as column-major, so row data[i] of the Matrix4
		// becomes column i here.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				modelMatrix[i*4 + j] = modelView.data[i][j];
			}
		}

		// View is on the left, so the model transform applies to a vertex first.
		Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);
		// The shader uses this inverse to carry the light and the eye from eye space back to model
		// space.
		Matrix.invertM(inverseMVMatrix, 0, mvMatrix, 0);

		// use the program
		GLES20.glUseProgram(program);

		// pass in the calculated ModelView Projection matrix
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVMatrix"), 1, false, mvMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uVMatrix"), 1, false, vMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uIMVMatrix"), 1, false, inverseMVMatrix, 0);

		float[] lightPos = new float[4];
		// Uses lights[0] only. Its position is multiplied by the view matrix alone, with w = 1,
		// which gives the eye-space position that uLightPos expects.
		Vector3 lightPosV = this.lights[0].position;
		float[] lightPosModel = new float[] { lightPosV.x, lightPosV.y, lightPosV.z, 1.0f };
		Matrix.multiplyMV(lightPos, 0, vMatrix, 0, lightPosModel, 0);

		// if number of vertices > 0 and render flag 0x1 is set
		if (node.vertexCount > 0 && (node.renderFlags & 0x1) == 0x1) {
			// used to hold vertex data in floats
			ByteBuffer vBuf = ByteBuffer.allocateDirect(node.vertexData.length * 4);
			// A direct, native-order buffer is filled anew on every draw, because
			// glVertexAttribPointer with a client-side Buffer reads from it at draw time.
			vBuf.order(ByteOrder.nativeOrder());
			// Vertices are interleaved: floats 0-2 are position, 3-5 the normal and 6-7 the
			// texture coordinate. The stride is node.stride floats times 4 bytes, so a stride of 8
			// gives 32 bytes.
			FloatBuffer vertexBuffer = vBuf.asFloatBuffer();

			// put vertex data from node
			vertexBuffer.put(node.vertexData);
			((Buffer) vertexBuffer).position(0);

			// enable position vertex attribute
			GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(program, "aPosition"));
			// set pointer for data
			GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(program, "aPosition"), 3, GLES20.GL_FLOAT, false, node.stride * 4, vertexBuffer);

			((Buffer) vertexBuffer).position(3);
			// enable normal vertex attribute
			GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(program, "aNormal"));
			// set pointer for data
			GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(program, "aNormal"), 3, GLES20.GL_FLOAT, false, node.stride * 4, vertexBuffer);

			((Buffer) vertexBuffer).position(6);
			// enable texture vertex attribute
			GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(program, "aTex"));
			// set pointer for data
			GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(program, "aTex"), 2, GLES20.GL_FLOAT, false, node.stride * 4, vertexBuffer);

			// With no lights the shader still reads these uniforms, so a light left from an
			// earlier frame or node still applies.
			if (this.lightCount > 0) {
				GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uLightPos"), lightPos[0], lightPos[1], lightPos[2], lightPos[3]);
				GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uLightAmbientColor"), this.lights[0].ambientR, this.lights[0].ambientG, this.lights[0].ambientB, this.lights[0].ambientA);
				GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uLightDiffuseColor"), this.lights[0].diffuseR, this.lights[0].diffuseG, this.lights[0].diffuseB, this.lights[0].diffuseA);
				GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uLightSpecularColor"), this.lights[0].specularR, this.lights[0].specularG, this.lights[0].specularB, this.lights[0].specularA);
				GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLightAttenuation"), this.lights[0].attenuation);
			}

			GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uMaterialAmbientColor"), node.material.ambientR, node.material.ambientG, node.material.ambientB, node.material.ambientA);
			GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uMaterialDiffuseColor"), node.material.diffuseR, node.material.diffuseG, node.material.diffuseB, node.material.diffuseA);
			GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uMaterialSpecularColor"), node.material.specularR, node.material.specularG, node.material.specularB, node.material.specularA);
			GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uMaterialEmissiveColor"), node.material.emissiveR, node.material.emissiveG, node.material.emissiveB, node.material.emissiveA);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMaterialShinnes"), node.material.shininess);
			// A sphereDetail of 50 gives 0.5, an equal mix of map normal and vertex normal in the
			// fragment shader.
			GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBumpLevel"), VenusRenderer.sphereDetail/100.0f);

			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexMapping"), 0);

			// With one texture the uTextures array is not updated. The samplers keep the units set
			// for an earlier node, which are all unit 0 right after linking.
			if (node.textureCount == 1) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[0].handle);
			} else if (node.textureCount == 2) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[0].handle);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[1].handle);

				int[] textureArrayBuffer = new int[] { 0, 1 };
				IntBuffer textureArray = IntBuffer.wrap(textureArrayBuffer, 0, 2);
				// Only samplers 0 and 1 are set; uTextures[2] keeps its previous unit.
				GLES20.glUniform1iv(GLES20.glGetUniformLocation(program, "uTextures"), 2, textureArray);
			} else if (node.textureCount == 3) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[0].handle);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[1].handle);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[2].handle);

				int[] textureArrayBuffer = new int[] { 0, 1, 2 };
				IntBuffer textureArray = IntBuffer.wrap(textureArrayBuffer, 0, 3);
				GLES20.glUniform1iv(GLES20.glGetUniformLocation(program, "uTextures"), 3, textureArray);
			} else if (node.textureCount == 4) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[0].handle);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[1].handle);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[2].handle);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, node.textures[3].handle);

				int[] textureArrayBuffer = new int[] { 0, 1, 2, 3 };
				IntBuffer textureArray = IntBuffer.wrap(textureArrayBuffer, 0, 4);
				GLES20.glUniform1iv(GLES20.glGetUniformLocation(program, "uTextures"), 4, textureArray);
			}

			// The index array holds runs of the form count, then count indices, ending with a
			// count of 0. For example, 3,38,0,1,4,39,38,1,2,0 draws a triangle fan and then a quad
			// fan.
			int i = 0;
			while(node.indices[i] != 0) {
				short[] indices = new short[node.indices[i]];
				for (int j = 0; j < node.indices[i]; j++) {
					indices[j] = node.indices[i + 1 + j];
				}
				ShortBuffer drawListBuffer = ShortBuffer.allocate(indices.length);
				drawListBuffer.put(indices);
				((Buffer) drawListBuffer).position(0);

				GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, indices.length,
						GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

				// Skips the count entry and its indices to reach the next run's count.
				i += node.indices[i] + 1;
			}
		}

		// Children are drawn even when this node has no vertices or render flag 0x1 is clear.
		for (int c = 0; c < node.childCount; c++) {
			drawNode(node.children[c], modelView);
		}
	}

	/**
	 * Combines the group's view matrix with the parent's accumulated matrix, draws the group's own
	 * renderables with the result, then recurses so that child groups inherit it.
	 */
	private void drawChildren(Group group, final Matrix4 parent) {
		Matrix4 modelViewMatrix = Matrix4.multiply(group.view, parent);

		for (int c = 0; c < group.renderableCount; c++) {
			this.drawNode(group.renderables[c], modelViewMatrix);
		}

		for (int c = 0; c < group.childCount; c++) {
			drawChildren(group.children[c], modelViewMatrix);
		}
	}

	/**
	 * setCamera must have run first. The look-at target is eye + dir, so dir needs no normalising,
	 * and the root starts from the identity.
	 */
	final void drawScene(Group root) {
		Matrix.setLookAtM(viewMatrix, 0, cameraEye.x, cameraEye.y, cameraEye.z, cameraEye.x + cameraDir.x, cameraEye.y + cameraDir.y, cameraEye.z + cameraDir.z, cameraUp.x, cameraUp.y, cameraUp.z);

		drawChildren(root, Matrix4.identity());
	}

	/**
	 * Builds 46 meridians (every 8° from 0 to 360) of 37 points (every 5° from pole to pole), 1702
	 * vertices in all. The meridian at 360 repeats the one at 0 with u = 1, so the texture wraps
	 * without a gap.
	 */
	static Mesh createSphere() {
		Vertex[] vertices = new Vertex[1703];
		for (int i = 0; i < 1703; i++) {
			vertices[i] = new Vertex();
		}

		short[] indices = new short[8515];
		for (int i = 0; i < 8515; i++) {
			indices[i] = 0;
		}

		int point = 0;

		float xRad = 1.0f;
		// The slightly smaller y radius flattens the sphere a little along y.
		float yRad = 0.996f;
		float zRad = 1.0f;

		Vector3 normal = new Vector3(0.0f, 1.0f, 0.0f);
		Vector3 xAxis = new Vector3(0.0f, 0.0f, 0.0f);
		Vector3 xUnit = new Vector3(1.0f, 0.0f, 0.0f);

		for (float longitude = 0.0f; longitude <= 360.0f; longitude += 8.0f) {
			// 0.017453292 converts degrees to radians. Each meridian's axis comes from rotating
			// the unit x vector by the longitude with the y axis.
			xAxis = Vector3.rotateAround(xUnit, new Vector3(0.0f, 0.0f, 0.0f), new Vector3(0.0f, 1.0f, 0.0f),
					0.017453292f * longitude);
			for (float latitude = 0.0f; latitude <= 180.0f; latitude += 5.0f) {
				// Rotates the pole vector (0, 1, 0) about the meridian axis by the latitude, so m
				// = 0 is the top pole and m = 36 the bottom.
				Vector3 rotPoint = Vector3.rotateAround(normal, new Vector3(0.0f, 0.0f, 0.0f), xAxis, 0.017453292f * latitude);
				vertices[point].position.x = rotPoint.x * xRad;
				vertices[point].position.y = rotPoint.y * yRad;
				vertices[point].position.z = rotPoint.z * zRad;
				vertices[point].normal.x = vertices[point].position.x;
				vertices[point].normal.y = vertices[point].position.y;
				vertices[point].normal.z = vertices[point].position.z;
				vertices[point].normal = Vector3.normalize(vertices[point].normal);
				// For example, longitude 90 and latitude 45 give u = 0.25 and v = 0.25.
				vertices[point].u = longitude/360.0f;
				vertices[point].v = latitude/180.0f;

				point++;
			}
		}

		int i = 0;

		// Vertex index is meridian·37 + latitude step. Each of the 45 meridian pairs yields 2 pole
		// triangles and 34 quads, which fills 8010 entries before the terminator.
		for (int l = 0; l < 45; l++) {
			for (int m = 0; m < 36; m++) {
				// A pole band becomes a triangle: for l = 0 it writes 3,38,0,1. Filling from the
				// last slot backwards fixes the winding that back-face culling relies on.
				if (m == 0) {
					indices[i] = 3;
					indices[i + 3] = (short)(m + 1 + (l * 37));
					indices[i + 2] = (short)(l * 37 + m);
					indices[i + 1] = (short)(m + 1 + (l + 1) * 37);
					i += 4;
				} else if (m == 35) {
					indices[i] = 3;
					indices[i + 3] = (short)(m + 1 + (l * 37));
					indices[i + 2] = (short)(l * 37 + m);
					indices[i + 1] = (short)((l + 1) * 37 + m);
					i += 4;
				} else {
					// Middle bands are quads: l = 0 and m = 1 write 4,39,38,1,2.
					indices[i] = 4;
					indices[i + 4] = (short)(m + 1 + (l * 37));
					indices[i + 3] = (short)(l * 37 + m);
					indices[i + 2] = (short)((l + 1) * 37 + m);
					indices[i + 1] = (short)(m + 1 + (l + 1) * 37);
					i += 5;
				}
			}
		}

		// A count of 0 ends drawNode's loop over the runs.
		indices[i] = 0;
		return new Mesh(vertices, indices);
	}
}
