/*
 * Shows a GL surface whose drawing is done by a ClearRenderer made in setup. Each touch is read on
 * the UI thread, then queueEvent runs setColor on the GL thread with the touch position.
 */
package jp.prisarel.graphsurface;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ClearSurfaceView extends GLSurfaceView {

	public ClearSurfaceView(Context context) {
		super(context);
		setup();
	}

	public ClearSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	ClearRenderer _renderer;
	
	private void setup() {
        _renderer = new ClearRenderer();
        setRenderer(_renderer);
    }

	@Override
    public boolean onTouchEvent(final MotionEvent event) {
        // read now: the event is recycled once this method returns.
        final float x = event.getX(), y = event.getY();
        queueEvent(new Runnable(){
            public void run() {
            	// Dividing by the view size gives fractions from 0 to 1; a touch at x=540 in a
            	// 1080-pixel-wide view passes 0.5 first.
            	_renderer.setColor(x / getWidth(), y / getHeight(), 1.0f);
            }});
        return true;
    }
}
