/*
 * Renderer whose frames show only one solid colour: setColor stores three components,
 * onSurfaceChanged sizes the viewport to the whole surface, and onDrawFrame clears colour and
 * depth buffers with them.
 */
package jp.prisarel.graphsurface;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Clears each frame to the colour last set, with alpha 1.
 */
public class ClearRenderer implements GLSurfaceView.Renderer {
	/**
	 * All three start at 0, so frames before any setColor clear to opaque black.
	 */
	private float _red;
	private float _green;
	private float _blue;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(_red, _green, _blue, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	public void setColor(float r, float g, float b) {
		_red = r;
		_green = g;
		_blue = b;
	}
}
