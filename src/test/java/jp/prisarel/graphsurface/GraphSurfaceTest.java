package jp.prisarel.graphsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GraphSurfaceTest {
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
		assertEquals(Math.sin(1) * Math.cos(2) * 3 * 0.5, evaluate(view, 1, 2, 0.5), 1e-9);

		text.setText("x+y*t");
		assertEquals(2, evaluate(view, 1, 2, 0.5), 1e-9);
		controller.pause().resume();
	}
}
