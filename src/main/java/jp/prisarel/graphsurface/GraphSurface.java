/*
 * Loads the layout and hands its equation, time and switch widgets to the GraphSurfaceView's
 * fields. It also applies the starting equation and makes the view listen for text edits.
 * Accelerometer readings are copied into the view on each sensor event. The GL view and the sensor
 * listener are paused and resumed with the activity.
 */
package jp.prisarel.graphsurface;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class GraphSurface extends Activity implements SensorEventListener { 
	private GraphSurfaceView _graphView;
    private Sensor _sensor;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Remember our views.
        _graphView = findViewById(R.id.graph_surface_view);
        _graphView._autoTime = findViewById(R.id.autoTime);
        _graphView._timeSlider = findViewById(R.id.time_slider);
        _graphView._timeLabel = findViewById(R.id.timeLabel);
        _graphView._rotating_switch = findViewById(R.id.rotating_switch);
        _graphView._surface_switch = findViewById(R.id.surface_switch);
        _graphView._equation_text = findViewById(R.id.equation_text);
        // Runs once with the field's starting text before the watcher is attached, so the first
        // equation applies without any edit.
        _graphView.setEquation(_graphView._equation_text.getText().toString());
        // The view itself receives later edits, which means it is a TextWatcher.
        _graphView._equation_text.addTextChangedListener(_graphView);
        
        SensorManager sMan = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        _sensor = sMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is removed in onPause and registered again in onResume; registering the
        // same listener twice has no further effect.
        sMan.registerListener(this, _sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView needs this call so its render thread stops while the activity is paused.
        _graphView.onPause();
        ((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _graphView.onResume();
        ((SensorManager)getSystemService(Context.SENSOR_SERVICE)).registerListener(this, _sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The three values are acceleration along the device's x, y and z axes, stored unfiltered
		// on every event.
		_graphView._accel0 = event.values[0];
		_graphView._accel1 = event.values[1];
		_graphView._accel2 = event.values[2];
	} 
}
