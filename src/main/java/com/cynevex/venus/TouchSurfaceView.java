/*
 * Turns touch gestures on an OpenGL ES 2.0 surface into camera changes stored in static fields of
 * VenusRenderer. A one-finger drag replaces the view matrix with a yaw and pitch for that move
 * alone. A two-finger move rolls the camera's eye and up vectors about the world camera direction
 * by the change in angle between the fingers. Pinching scales the aspect ratio and field of view,
 * then rebuilds the projection frustum. Previous pointer positions are kept in fields, with -1
 * meaning no sample yet, so the first move of a gesture produces no change.
 */
package com.cynevex.venus;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

public final class TouchSurfaceView extends GLSurfaceView {
    private VenusRenderer renderer;
    /**
     * Previous position of pointer 0 in view pixels, or -1 when unset; the *2 fields hold pointer
     * 1.
     */
    private float lastX = -1.0f;
    private float lastY = -1.0f;
    private float lastX2 = -1.0f;
    private float lastY2 = -1.0f;
    /**
     * Set only by moves: 1 after a one-pointer move, 2 after a two-pointer move, 0 for other
     * counts. It is used to clear stale two-finger positions when one finger remains.
     */
    private int touchMode = 0; // 0: none, 1: single, 2: multi

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so pointer-down and pointer-up actions match no case and only
        // reach the final return.
        switch (event.getAction()) {
        // Ending a gesture clears the stored positions so the next one starts fresh; touchMode is
        // left unchanged.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            lastX = -1.0f;
            lastY = -1.0f;
            lastX2 = -1.0f;
            lastY2 = -1.0f;
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() == 1) {
                // Positions left by a two-finger gesture would cause a jump, so they are dropped.
                if (touchMode == 2) {
                    lastX = -1.0f;
                    lastY = -1.0f;
                    lastX2 = -1.0f;
                    lastY2 = -1.0f;
                }
                float x = event.getX(0);
                float y = event.getY(0);
                // Seeding with the current point makes dx and dy zero on a gesture's first move.
                if (lastX == -1.0f) {
                    lastX = x;
                }
                if (lastY == -1.0f) {
                    lastY = y;
                }
                float dx = x - lastX; // dx > 0: drag right, dx < 0: drag left
                float dy = y - lastY; // dy > 0: drag down, dy < 0: drag up
                // A drag across the full view width gives 3 radians; 36 px on a 1080 px wide view
                // gives 0.1.
                dx = 3 * dx / VenusRenderer.world.viewWidth;
                dy = 3 * dy / VenusRenderer.world.viewHeight;
                // The matrix is rebuilt, not accumulated: a rotation by dx about Y, multiplied by
                // a rotation by dy about X.
                VenusRenderer.viewMatrix = Matrix4.rotation(new Vector3(0, 0, 0), new Vector3(0, 1, 0), dx);
                VenusRenderer.viewMatrix = Matrix4.multiply(VenusRenderer.viewMatrix, Matrix4.rotation(new Vector3(0, 0, 0), new Vector3(1, 0, 0), dy));
                lastX = x;
                lastY = y;
                lastX2 = -1.0f;
                lastY2 = -1.0f;
                touchMode = 1;
                return true;
            }
            if (event.getPointerCount() == 2) {
                float x = event.getX(0);
                float y = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                if (lastX == -1.0f) {
                    lastX = x;
                }
                if (lastY == -1.0f) {
                    lastY = y;
                }
                if (lastX2 == -1.0f) {
                    lastX2 = x2;
                }
                if (lastY2 == -1.0f) {
                    lastY2 = y2;
                }
                // Vector from pointer 1 to pointer 0, normalized by view size; dx2 and dy2 hold
                // the same vector for the previous sample.
                float dx = (x - x2) / VenusRenderer.world.viewWidth;
                float dy = (y - y2) / VenusRenderer.world.viewHeight;
                float dx2 = (lastX - lastX2) / VenusRenderer.world.viewWidth;
                float dy2 = (lastY - lastY2) / VenusRenderer.world.viewHeight;
                // Any zero component skips the roll, so atan never divides by zero.
                if (dx != 0 && dx2 != 0 && dy != 0 && dy2 != 0) {
                    // After the pi shift, both branches give the angle of the vector from pointer
                    // 0 to pointer 1. With dx=dy=0.2 and x2<x, atan(1)=pi/4, minus pi gives
                    // -3pi/4.
                    float a = (float) Math.atan((double) dy / dx);
                    if (x2 < x) {
                        a -= (float) Math.PI;
                    }
                    float a2 = (float) Math.atan((double) dy2 / dx2);
                    if (lastX2 < lastX) {
                        a2 -= (float) Math.PI;
                    }
                    a = 3 * (a - a2);
                    VenusRenderer.cameraNode.eye = Vector3.rotateAround(VenusRenderer.cameraNode.eye, new Vector3(0, 0, 0), VenusRenderer.world.cameraDir, a);
                    VenusRenderer.cameraNode.up = Vector3.rotateAround(VenusRenderer.cameraNode.up, new Vector3(0, 0, 0), VenusRenderer.world.cameraDir, a);
                    VenusRenderer.cameraNode.normalize();
                }
                float dx_distance = (x - x2);
                float dy_distance = (y - y2);
                float dx2_distance = (lastX - lastX2);
                float dy2_distance = (lastY - lastY2);
                float distance = (float) Math.sqrt(dx_distance * dx_distance + dy_distance * dy_distance);
                float distance2 = (float) Math.sqrt(dx2_distance * dx2_distance + dy2_distance * dy2_distance);
                // Spreading the fingers from 200 to 400 px gives sqrt(0.5), about 0.707, which
                // narrows the field of view.
                float ratio = (float) Math.sqrt(distance2 / distance);
                VenusRenderer.world.aspectRatio *= ratio;
                // Aspect ratio is capped at 2.1415927 and field of view at 1.4415927; non-positive
                // values become 0.01.
                if (VenusRenderer.world.aspectRatio > 2.1415927f) {
                    VenusRenderer.world.aspectRatio = 2.1415927f;
                } else if (VenusRenderer.world.aspectRatio <= 0) {
                    VenusRenderer.world.aspectRatio = 0.01f;
                }
                VenusRenderer.world.fieldOfView = ratio * VenusRenderer.world.fieldOfView;
                if (VenusRenderer.world.fieldOfView > 1.4415927f) {
                    VenusRenderer.world.fieldOfView = 1.4415927f;
                } else if (VenusRenderer.world.fieldOfView <= 0) {
                    VenusRenderer.world.fieldOfView = 0.01f;
                }
                // Symmetric frustum: half height is near*tan(fov/2), and half width multiplies
                // that by view width/height.
                float left = -VenusRenderer.world.nearPlane * ((float) VenusRenderer.world.viewWidth / VenusRenderer.world.viewHeight) * (float) Math.tan(VenusRenderer.world.fieldOfView / 2);
                float right = VenusRenderer.world.nearPlane * ((float) VenusRenderer.world.viewWidth / VenusRenderer.world.viewHeight) * (float) Math.tan(VenusRenderer.world.fieldOfView / 2);
                float bottom = -VenusRenderer.world.nearPlane * (float) Math.tan(VenusRenderer.world.fieldOfView / 2);
                float top = VenusRenderer.world.nearPlane * (float) Math.tan(VenusRenderer.world.fieldOfView / 2);
                Matrix.frustumM(VenusRenderer.world.projectionMatrix, 0, left, right, bottom, top, VenusRenderer.world.nearPlane, VenusRenderer.world.farPlane);
                lastX = x;
                lastY = y;
                lastX2 = x2;
                lastY2 = y2;
                touchMode = 2;
                return true;
            }
            // Three or more pointers clear all state.
            lastX = -1.0f;
            lastY = -1.0f;
            lastX2 = -1.0f;
            lastY2 = -1.0f;
            touchMode = 0;
            break;
        }
        // Consuming every event keeps the gesture's later events coming to this view.
        return true;
    }

    public TouchSurfaceView(Context context) {
        super(context);
        // The GLES 2 context version must be requested before setRenderer.
        setEGLContextClientVersion(2);
        renderer = new VenusRenderer(context);
        setRenderer(renderer);
    }
}
