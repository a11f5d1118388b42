/*
 * Surface view that forwards every touch event to its parent game activity, then waits briefly
 * before reporting the event handled.
 */
package com.norrivel.zalvalix;

import android.view.MotionEvent;
import android.view.SurfaceView;

public class NorriVelDrawLoopOpenGLView extends SurfaceView {

	private NorriVelActivity parent;
	
	public NorriVelDrawLoopOpenGLView(NorriVelActivity context) {
		super(context);
		this.parent = context;
	}

	/**
	 * Process touch down, up and move
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		parent.handleTouchEvent(event);
		try {
			// Blocks the calling thread 60 ms per event, delaying delivery of the next touch
			// event.
			Thread.sleep(60);
		} catch (InterruptedException e) {
			// Do nothing!
		}
		return true;
	}
}
