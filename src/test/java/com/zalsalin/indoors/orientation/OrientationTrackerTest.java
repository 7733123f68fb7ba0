/*
 * Drives OrientationTracker through Robolectric's shadow sensor and location services. The tests
 * register shadow sensors, push accelerometer, rotation vector and gyroscope events, and record
 * each listener callback as a string in events. They check step counting, azimuth from the
 * rotation vector, the gyro heading found by integration, and that stop unregisters the tracker.
 * They also check that a magnetic declination taken from a last known location is saved in the
 * default shared preferences and reported again by the next start when no location is available.
 */
package com.zalsalin.indoors.orientation;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrientationTrackerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every listener callback appends one formatted line here, so assertions can check both the
     * order of calls and their rounded values.
     */
    private final List<String> events = new ArrayList<String>();
    private final OrientationTracker.Listener listener = new OrientationTracker.Listener() {
        @Override
        public void onStepCount(int count) {
            events.add("step");
        }

        @Override
        public void onAzimuthChanged(double value) {
            // Rounded to whole degrees, so a test matches "azimuth 90" and not an exact float.
            events.add(String.format("azimuth %.0f", value));
        }

        @Override
        public void onGyroHeadingChanged(double heading) {
            events.add(String.format("gyro %.0f", heading));
        }

        @Override
        public void onDeclinationChanged(double value) {
            events.add(String.format("declination %.1f", value));
        }
    };

    /** Gives the host the sensors, and returns the sensor manager's shadow. */
    public static ShadowSensorManager sensors(Context context, int... types) {
        // addSensor makes getDefaultSensor return a sensor of each listed type. A type left out
        // has no sensor on this host.
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    /** Half a second of walking with the phone flat: one step, as the accelerometer sees it. */
    public static void step(ShadowSensorManager sensors, long startMs) {
        Sensor accelerometer = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 25 samples 20 ms apart span 500 ms. The vertical axis swings through one full sine
        // period of plus or minus 2.5 around 9.81. Event timestamps are in nanoseconds, hence the
        // factor of 1000000.
        for (int i = 0; i < 25; i++) {
            float vertical = (float) (9.81 + 2.5 * Math.sin(2 * Math.PI * i / 25.0));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, vertical}).setTimestamp((startMs + 20L * i) * 1000000L).build());
        }
    }

    /** A rotation vector event for the phone lying flat, its top towards the given azimuth. */
    public static void face(ShadowSensorManager sensors, double azimuth) {
        Sensor rotation = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Builds a rotation about the z axis by -azimuth as a unit quaternion: x and y stay 0, z
        // is the sine of half the angle and the last value its cosine. For an azimuth of 90 the
        // half angle is -45 degrees, giving z of about -0.707 and w of about 0.707.
        float half = (float) Math.toRadians(-azimuth / 2);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    @Test
    public void sensorEventsGiveStepsAndHeadings() {
        // All three sensor types exist before start, so the tracker has a sensor of each type to
        // register for.
        ShadowSensorManager sensors = sensors(context, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE);
        OrientationTracker tracker = new OrientationTracker();
        tracker.addListener(listener);
        tracker.start(context);

        // Four half-second bursts starting at 1000, 1500, 2000 and 2500 ms, back to back, are
        // expected to give four step events.
        for (int i = 0; i < 4; i++) {
            step(sensors, 1000 + 500L * i);
        }
        face(sensors, 90);
        Sensor gyroscope = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Six gyroscope samples from 1000 to 1500 ms, each 0.5 rad/s about z. Over 0.5 s that
        // makes 0.25 rad, about 14.3 degrees, and the expected heading of -14.3 shows that
        // positive z rotation lowers the heading.
        for (long t = 1000; t <= 1500; t += 100) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {0, 0, 0.5f}).setTimestamp(t * 1000000L).build());
        }

        assertEquals(4, events.stream().filter("step"::equals).count());
        assertTrue(events.toString(), events.contains("azimuth 90"));
        assertEquals(90, tracker.getAzimuth(), 0.5);
        assertEquals(-14.3, tracker.getGyroHeading(), 0.1); // 0.5 rad/s counter-clockwise for 0.5 s
        assertTrue(events.contains("gyro -14"));

        tracker.stop();
        assertFalse(sensors.hasListener(tracker));
    }

    @Test
    public void theDeclinationIsKeptForTheNextStart() {
        // Both location permissions are granted before start, with a network fix at 52.37, 4.89 as
        // the last known location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location amsterdam = new Location(LocationManager.NETWORK_PROVIDER);
        amsterdam.setLatitude(52.37);
        amsterdam.setLongitude(4.89);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, amsterdam);
        OrientationTracker tracker = new OrientationTracker();
        tracker.addListener(listener);
        tracker.start(context);
        tracker.stop();

        // The declination is stored in degrees under this key. NaN as the default makes a missing
        // value fail the range check, since every comparison with NaN is false.
        float saved = PreferenceManager.getDefaultSharedPreferences(context).getFloat("last_known_magnetic_declination_deg", Float.NaN);
        assertTrue(saved > 0.5 && saved < 10);
        // The first event after start is the declination, formatted to one decimal like the saved
        // value.
        assertEquals(String.format("declination %.1f", saved), events.get(0));

        // With no last known location, the next tracker's start must report exactly one event, and
        // that event is the saved declination.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        events.clear();
        OrientationTracker next = new OrientationTracker();
        next.addListener(listener);
        next.start(context);
        assertEquals(List.of(String.format("declination %.1f", saved)), events);
    }
}
