/*
 * Adds an accelerometer to Robolectric's shadow SensorManager and sends readings straight to its
 * listeners. It checks that ShakeDetector ignores a 2 g push along x, counts close 3 g readings as
 * one shake, counts a later one again, and unregisters on pause().
 */
package jallador.videoplayer.gom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

	private static final float G = SensorManager.GRAVITY_EARTH;
	private int shakes;

	/**
	 * Sensor timestamps are in nanoseconds, so ms is multiplied by 1,000,000.
	 */
	private static void read(SensorManager sm, Sensor sensor, float x, long ms) {
		// The device lies flat (1 g on z) and is moved along x
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, 0, G }).setTimestamp(ms * 1000000L).build());
	}

	@Test
	public void strongReadingsOfOneShakeFireOnce() {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);

		// Without a listener a shake is simply dropped
		ShakeDetector silent = new ShakeDetector(context);
		// A strong reading with no OnShakeListener set must pass without an exception. This
		// detector is paused before the counted one starts.
		silent.resume();
		read(sm, accelerometer, 3 * G, 1000);
		silent.pause();

		ShakeDetector detector = new ShakeDetector(context);
		detector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
			public void onShake() {
				shakes++;
			}
		});
		detector.resume();
		read(sm, accelerometer, 2 * G, 2000);
		assertEquals(0, shakes);
		// Three 3 g readings 300 ms apart and alternating in sign must give one shake. The reading
		// at 5000 ms, 1400 ms after the last, must start a second.
		read(sm, accelerometer, 3 * G, 3000);
		read(sm, accelerometer, -3 * G, 3300);
		read(sm, accelerometer, 3 * G, 3600);
		assertEquals(1, shakes);
		read(sm, accelerometer, 3 * G, 5000);
		assertEquals(2, shakes);
		detector.pause();
		assertFalse(shadowOf(sm).hasListener(detector));
	}
}
