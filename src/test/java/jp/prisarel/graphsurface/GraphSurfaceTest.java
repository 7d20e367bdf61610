/*
 * Robolectric tests of the GraphSurface activity and its GraphSurfaceView, with the GL callbacks
 * driven by hand instead of by a GL thread. A proxy GL11 records every call, and the tests check
 * those records and the view's vertex buffer. launch must come first: it builds the activity and
 * passes the proxy to onSurfaceCreated and onSurfaceChanged. After that, frame draws one frame on
 * a cleared record.
 */
package jp.prisarel.graphsurface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GraphSurfaceTest {
	// plays the GL's part: records each call's name and arguments.
	private final List<Object[]> _calls = new ArrayList<>();
	/**
	 * Returning null suits the void GL calls; a GL method with a primitive result would make the
	 * proxy throw NullPointerException on unboxing.
	 */
	private final GL11 _gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[] { GL11.class }, (proxy, method, args) -> {
				_calls.add(new Object[] { method.getName(), args });
				return null;
			});

	/**
	 * Returns the argument arrays of the calls with that name, in call order.
	 */
	private List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : _calls)
			if (call[0].equals(name))
				found.add((Object[]) call[1]);
		return found;
	}

	private ActivityController<GraphSurface> _controller;

	/**
	 * The controller is kept so that tests can pause and resume the activity later.
	 */
	private GraphSurfaceView launch() {
		_controller = Robolectric.buildActivity(GraphSurface.class).setup();
		GraphSurfaceView view = _controller.get().findViewById(R.id.graph_surface_view);
		view.onSurfaceCreated(_gl, null);
		view.onSurfaceChanged(_gl, 480, 640);
		return view;
	}

	/**
	 * Clearing first means calls() sees only this frame's GL calls.
	 */
	private void frame(GraphSurfaceView view) {
		_calls.clear();
		view.onDrawFrame(_gl);
	}

	/**
	 * First argument of the frame's last glRotatef, i.e. its angle.
	 */
	private float spin(GraphSurfaceView view) {
		frame(view);
		List<Object[]> rotations = calls("glRotatef");
		return (Float) rotations.get(rotations.size() - 1)[0];
	}

	/**
	 * Works on whichever parser the view holds now, so it reflects the latest equation text.
	 */
	private double evaluate(GraphSurfaceView view, double x, double y, double t) throws Exception {
		view._equation.setVariable("x", x);
		view._equation.setVariable("y", y);
		view._equation.setVariable("t", t);
		return view._equation.getValue();
	}

	@Test
	public void launchHandsTheViewItsControlsAndEquation() throws Exception {
		ActivityController<GraphSurface> controller = Robolectric.buildActivity(GraphSurface.class).setup();
		GraphSurface activity = controller.get();
		GraphSurfaceView view = activity.findViewById(R.id.graph_surface_view);
		assertSame(activity.findViewById(R.id.autoTime), view._autoTime);
		assertSame(activity.findViewById(R.id.time_slider), view._timeSlider);
		assertSame(activity.findViewById(R.id.timeLabel), view._timeLabel);
		assertSame(activity.findViewById(R.id.rotating_switch), view._rotating_switch);
		assertSame(activity.findViewById(R.id.surface_switch), view._surface_switch);
		EditText text = activity.findViewById(R.id.equation_text);
		assertSame(text, view._equation_text);
		assertEquals(activity.getString(R.string.equation), text.getText().toString());
		// At x=1, y=2, t=0.5 the default equation must give sin(1)·cos(2)·3·0.5, about -0.525.
		assertEquals(Math.sin(1) * Math.cos(2) * 3 * 0.5, evaluate(view, 1, 2, 0.5), 1e-9);

		// Editing the text swaps the equation with no frame drawn: 1 + 2·0.5 = 2.
		text.setText("x+y*t");
		assertEquals(2, evaluate(view, 1, 2, 0.5), 1e-9);
		controller.pause().resume();
	}

	@Test
	public void frameBuildsTheMeshOfTheTypedEquation() {
		GraphSurfaceView view = launch();
		// Progress 50 gives t = 0.5.
		view._timeSlider.setProgress(50);
		view._equation_text.setText("x+y*t");
		frame(view);
		FloatBuffer v = view._surface_vertices;
		// The grid is 50 × 50 = 2500 vertices of x, y, z. It starts at MinXY, and both x of vertex
		// 25 and y of row 25's first vertex are 0.
		assertEquals(GraphSurfaceView.MinXY, v.get(0), 1e-5);
		assertEquals(GraphSurfaceView.MinXY, v.get(1), 1e-5);
		assertEquals(0, v.get(25 * 3), 1e-5);
		assertEquals(0, v.get(25 * 50 * 3 + 1), 1e-5);
		for (int i = 0; i < 2500 * 3; i += 3)
			assertEquals(v.get(i) + v.get(i + 1) * 0.5, v.get(i + 2), 1e-4);
		// 14406 = 49 · 49 cells × 6 indices.
		assertEquals(14406, calls("glDrawElements").get(0)[1]);

		// A text that cannot be parsed leaves every z at exactly 0, and the frame still completes.
		view._equation_text.setText("3*");
		frame(view);
		for (int i = 2; i < 2500 * 3; i += 3)
			assertEquals(0, v.get(i), 0);
	}

	@Test
	public void timeFollowsTheSliderOrCyclesEveryFiveSeconds() {
		GraphSurfaceView view = launch();
		// With the equation "t", each z is the time itself, and progress 30 reads as 0.3.
		view._equation_text.setText("t");
		view._timeSlider.setProgress(30);
		frame(view);
		assertEquals(0.3, view._surface_vertices.get(2), 1e-6);

		view._autoTime.setChecked(true);
		// Expected t is the fractional part of the time in 5-second cycles, sampled just before
		// the frame. Because lag is taken modulo 1, a wrap between the two readings passes: with
		// cycles 12345.99 and t 0, lag -0.99 rounds to -1 and leaves 0.01.
		double cycles = System.currentTimeMillis() / 5000.0;
		frame(view);
		float t = view._surface_vertices.get(2);
		double lag = t - (cycles - Math.floor(cycles));
		assertEquals(0, lag - Math.rint(lag), 0.02);
		// In auto mode the slider is moved to follow t, within one step.
		assertEquals(t * 100, view._timeSlider.getProgress(), 1);
	}

	@Test
	public void switchesChooseTrianglesOrLinesAndSpin() {
		GraphSurfaceView view = launch();
		view._surface_switch.setChecked(true);
		frame(view);
		// The surface switch chooses between triangles and line pairs for glDrawElements.
		assertEquals(GL10.GL_TRIANGLES, calls("glDrawElements").get(0)[0]);
		view._surface_switch.setChecked(false);
		frame(view);
		assertEquals(GL10.GL_LINES, calls("glDrawElements").get(0)[0]);

		view._rotating_switch.setChecked(true);
		float angle = spin(view);
		// While rotating, each frame adds one degree; once the switch is off, the angle stays put.
		assertEquals(angle + 1, spin(view), 0);
		view._rotating_switch.setChecked(false);
		angle = spin(view);
		assertEquals(angle, spin(view), 0);
	}

	@Test
	public void accelerometerReadingTiltsTheSurface() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The sensor must be registered before launch so that the activity finds it when it
		// resumes.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(sensor);
		GraphSurfaceView view = launch();
		// no readings while paused; they come again after resume.
		_controller.pause();
		assertFalse(shadowOf(manager).hasListener(_controller.get()));
		_controller.resume();
		// Reading (3, 0, 4) has length 5. Matrix elements 8–10, the third column, become its unit
		// vector negated: (-0.6, 0, -0.8).
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { 3, 0, 4 }).build());
		frame(view);
		float[] matrix = (float[]) calls("glMultMatrixf").get(0)[0];
		assertArrayEquals(new float[] { -0.6f, 0, -0.8f }, Arrays.copyOfRange(matrix, 8, 11), 1e-6f);

		// A reading of length 0.05 leaves the frame without any glMultMatrixf.
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { 0.03f, 0.04f, 0 }).build());
		frame(view);
		assertTrue(calls("glMultMatrixf").isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstFrameOfEachContextUploadsThePlaceholderTexture() {
		GraphSurfaceView view = launch();
		frame(view);
		List<Object[]> uploads = calls("glTexImage2D");
		assertEquals(1, uploads.size());
		Object[] upload = uploads.get(0);
		// Arguments 2–4 of glTexImage2D are internal format, width and height; argument 8 is the
		// pixel buffer.
		assertEquals(Arrays.asList(GL10.GL_RGBA, 512, 512), Arrays.asList(upload).subList(2, 5));
		int pixel = ((IntBuffer) upload[8]).get(0);
		// Writing the int in native order gives the bytes as they sit in the buffer, which must be
		// R, G, B, 255 of the drawable's first pixel.
		byte[] rgba = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(pixel).array();
		int color = BitmapFactory.decodeResource(view.getResources(), R.drawable.texture).getPixel(0, 0);
		assertArrayEquals(new byte[] { (byte) Color.red(color), (byte) Color.green(color),
				(byte) Color.blue(color), (byte) 255 }, rgba);

		frame(view);
		assertTrue(calls("glTexImage2D").isEmpty());
		// a new GL context, after pause and resume, gets the texture again.
		view.onSurfaceCreated(_gl, null);
		frame(view);
		assertEquals(1, calls("glTexImage2D").size());
	}

	@Test
	public void touchSetsTheClearColourOfClearSurfaceView() throws Exception {
		ClearSurfaceView view = new ClearSurfaceView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 200, 100);
		// On a 200 × 100 view, a touch at (50, 75) becomes red 0.25 and green 0.75, with blue 1.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 75, 0));
		// runs after the touch's event on the GL thread.
		CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so the count reaches zero only after the
		// touch's event.
		view.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The frame is drawn here with the proxy, so glClearColor can be checked.
		view._renderer.onDrawFrame(_gl);
		assertArrayEquals(new Object[] { 0.25f, 0.75f, 1f, 1f }, calls("glClearColor").get(0));
	}
}
