package jallador.videoplayer.gom.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener when the device is shaken, that is when the accelerometer reads more than
 * SHAKE_THRESHOLD times gravity. Strong readings less than SHAKE_PAUSE_NS apart belong to the
 * same shake, which is told once. It listens between resume() and pause().
 */
public class ShakeDetector implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 2.7f;
	private static final long SHAKE_PAUSE_NS = 1000000000L;

	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	private OnShakeListener mListener;
	/**
	 * Starts one pause before zero so that the first strong reading is reported.
	 */
	private long mLastStrongReading = -SHAKE_PAUSE_NS;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	public void resume() {
		// A device without an accelerometer never reports a shake.
		if (mAccelerometer != null) {
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// In units of gravity, so a device at rest reads about 1 and a shake must exceed 2.7.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			// Timestamps are in nanoseconds. The time is kept for every strong reading, reported
			// or not, so steady shaking is told once: strong readings at 0, 0.5 and 1.2 s give one
			// shake, since no gap reaches a second.
			if (event.timestamp - mLastStrongReading >= SHAKE_PAUSE_NS && mListener != null) {
				mListener.onShake();
			}
			mLastStrongReading = event.timestamp;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		public void onShake();
	}
}
