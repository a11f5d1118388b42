/*
 * Turns accelerometer readings into a steering value between -1 and 1 and writes it to the game
 * loop on each sensor event, using the saved landscape setting to pick the axis.
 */
package com.norrivel.zalvalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class TiltSensor implements SensorEventListener {

	NorriVelGameLoop gameLoop;	
	float controlTurnPercent;
	boolean landscapeLayout;

	public TiltSensor( NorriVelActivity parent, NorriVelGameLoop gameLoop ) {
		this.gameLoop = gameLoop;
		
		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		landscapeLayout = PreferencesExtraDialog.getLandscapeMode( settings );
		
		// Registers on the first accelerometer only. With none, no events arrive and the game
		// loop's steering is never set from here.
		SensorManager sensorMgr = (SensorManager)parent.getSystemService(Context.SENSOR_SERVICE);
		if( sensorMgr != null ) {
			List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if( sensors != null && sensors.size() > 0 ) {				
				sensorMgr.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	public void onSensorChanged(SensorEvent event) {		
		if( landscapeLayout ) {
			// Divides by 3.3 and then clamps: a portrait reading of -1.65 gives 0.5, and 5.0 gives
			// -1.52, which is clamped to -1.
			controlTurnPercent = event.values[1] / 3.3f;		
		} else {
			controlTurnPercent = -event.values[0] / 3.3f;
		}		
		if( controlTurnPercent > 1 ) {
        	controlTurnPercent = 1;
		}
		if( controlTurnPercent < -1 ) {
        	controlTurnPercent = -1;
		}
		gameLoop.controlTurnPercent = controlTurnPercent;
	}
	
	public void stop(NorriVelActivity parent) {
		try {
			SensorManager sensorMgr = (SensorManager)parent.getSystemService(Context.SENSOR_SERVICE);
			// Any failure here, including a null service, is caught and printed rather than
			// thrown.
			sensorMgr.unregisterListener(this);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
