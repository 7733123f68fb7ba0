package com.zalsalin.indoors.orientation;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for processing signals from the rotation vector sensor, accelerometer, location service, step detector, and gyroscope
 * to deduce the optimal orientation.
 * <h3>Usage</h3>
 * <ol><li> Call {@link #start(Context)}
 * <li> Register callbacks with {@link #addListener(Listener)}
 * <li> Call {@link #stop()} when finished.
 * </ol>
 */
public class OrientationTracker implements SensorEventListener {
    private static final String logTag = "nvz_indoors/" + OrientationTracker.class.getSimpleName();
    
    /**
     * Callbacks for step, heading and magnetic declination updates.
     */
    public static class Listener {
        /**
         * Called after a recognized step has been taken.
         * @param count the number of steps
         */
        public void onStepCount(int count) {}
        /**
         * Called when the current compass reading is different enough from the last one.
         * @param value the current compass reading
         */
        public void onAzimuthChanged(double value) {}
        /**
         * Called when the value of estimated compass heading obtained from the gyroscope
         * is different enough from the last one.
         * @param heading the current estimated heading value
         */
        public void onGyroHeadingChanged(double heading) {}
        /**
         * Called when a new magnetic declination is available or the current one has changed.
         * @param value the new magnetic declination
         */
        public void onDeclinationChanged(double value) {}
    }
    
    private static final double maxTilt = Math.toRadians(65);

    private SensorManager sensorManager;
    private LocationManager locationManager;

    private final StepDetector stepDetector;

    private Sensor accelerometer;
    private Sensor gravitySensor;
    private float[] accelValues = new float[3];
    private float[] gravityValues = new float[3];

    private Sensor rotationVectorSensor;
    private float[] rotationValues = new float[3];
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    
    private double azimuth;

    private double lastNotifiedAzimuth;

    private double declination;

    private double lastSavedDeclination;

    private LocationListener locationListener;

    private SharedPreferences prefs;

    private Sensor gyroscope;
    private long lastGyroTimestamp = 0;
    private double gyroHeading;

    private double lastNotifiedGyroHeading;

    private boolean frozen = false;

    private float pitch = 0.0f;
    private float roll = 0.0f;

    private Display display;

    private final List<Listener> listeners = new ArrayList<Listener>();

    public OrientationTracker() {
        stepDetector = new StepDetector();
    }
    
    /**
     * Start listening for sensors and location updates.
     * @param context a valid context
     */
    public void start(Context context) {
        if (sensorManager == null)
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (locationManager == null)
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        
        // NaN marks the declination as unknown, so handleRotationVector skips the correction until
        // a cached or computed value arrives.
        declination = Double.NaN;
        // Zero baseline means a cached or computed declination within 0.5 degrees of zero is
        // neither saved nor sent to listeners.
        lastSavedDeclination = 0;
        lastNotifiedAzimuth = 0;
        lastNotifiedGyroHeading = 0;
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is read on every rotation vector and gyroscope event to remap axes
        // to the current screen orientation.
        display = window.getDefaultDisplay();
        
        // Location updates run first so a cached declination is set before the first rotation
        // vector event adjusts the azimuth.
        startLocationUpdates(context);
        registerAccelAndGravity();
        registerRotationVector();         
        registerGyroscope();
    }
    
    /**
     * Stop listening for sensors and location updates.
     */
    public void stop() {
        stopLocationUpdates();
        // One call unregisters every sensor this object registered, since the same listener
        // instance is used for all of them.
        sensorManager.unregisterListener(this);
    }
    
    /**
     * Add an object with callbacks for compass and step detector notifications
     * and magnetic declination updates.
     * @param listener the callback object
     */
    public void addListener(Listener listener) {
        listeners .add(listener);
    }
    
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER: handleAccelerometer(event); break;
        case Sensor.TYPE_ROTATION_VECTOR: handleRotationVector(event); break;
        case Sensor.TYPE_GYROSCOPE: handleGyroscope(event); break;
        case Sensor.TYPE_GRAVITY: handleGravity(event); break;
        default: break;
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * @return the best estimate of the current heading
     */
    public double getAzimuth() {
        return azimuth;
    }

    /**
     * @return the current estimate of the heading from the gyroscope
     */
    public double getGyroHeading() {
        return gyroHeading;
    }

    /**
     * @return whether the rotation vector sensor and location updates are used
     */
    private boolean isLocationSupported() {
        return true;
    }

    /**
     * @return whether the gyroscope is used
     */
    private boolean isGyroSupported() {
        return true;
    }

    private void registerAccelAndGravity() {
        if (accelerometer == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        stepDetector.setSensor(accelerometer);
        
        if (gravitySensor == null) {
            // When a gravity sensor exists, handleGravity fills gravityValues directly.
            gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        if (gravitySensor != null)
            sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void registerRotationVector() {
        if (!isLocationSupported()) return;
        
        if (rotationVectorSensor == null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (rotationVectorSensor != null)
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void registerGyroscope() {
        if (!isGyroSupported()) return;
        if (gyroscope == null)
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            // The gyro heading restarts at zero on each start, so it is a relative heading until
            // it is set from the azimuth.
            resetGyroHeading();
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Handle accelerometer data by checking for a pedometer step.
     * @param event the sensor signal
     */
    private void handleAccelerometer(SensorEvent event) {
        System.arraycopy(event.values, 0, accelValues, 0, 3);
        // Without a gravity sensor, gravity is estimated with a low-pass filter: each sample moves
        // the estimate 10% toward the raw reading, e.g. 0 then 0.981 then 1.864 for a steady 9.81.
        if (gravitySensor == null) {
            for (int i=0; i < 3; i++)
                gravityValues[i] = 0.9f*gravityValues[i] + 0.1f*accelValues[i];
        }
        // Detect a step and update the pedometer.
        int nsteps = stepDetector.detect(event.timestamp / 1000000, accelValues, gravityValues);
        // if the step has been completed, do something with it.
        if (nsteps > 0)
            notifySteps(nsteps);
    }

    private void handleGravity(SensorEvent event) {
        System.arraycopy(event.values, 0, gravityValues, 0, 3);
    }
    /**
     * Handle an Android rotation vector sensor signal: build the rotation matrix, remap it for
     * the current display rotation, and derive the azimuth (corrected by the magnetic declination
     * when known), pitch and roll. See
     * {@link android.hardware.SensorManager#getRotationMatrixFromVector getRotationMatrixFromVector} for details.
     * @param event a rotation vector sensor event signal
     */
    private void handleRotationVector(SensorEvent event) {
        System.arraycopy(event.values, 0, rotationValues, 0, 3);
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationValues);
        // The rotation matrix is remapped so the azimuth refers to the top of the screen in its
        // current orientation, not to the device's natural axes.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 16);
                break;
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
                break;
        }
        SensorManager.getOrientation(remappedMatrix, orientationAngles);
        // The azimuth is in degrees and is not wrapped, so adding the declination can push it
        // outside -180..180.
        azimuth = Math.toDegrees(orientationAngles[0]);
        pitch = orientationAngles[1];
        roll = orientationAngles[2];
        if (!Double.isNaN(declination))
            azimuth += declination;
        // Listeners are notified only when the azimuth moves more than 0.5 degrees from the last
        // notified value.
        if (Math.abs(azimuth - lastNotifiedAzimuth) > 0.5)
            notifyAzimuthChanged();
        // Without a gyroscope, the gyro heading simply follows the compass azimuth so
        // onGyroHeadingChanged still fires.
        if (isGyroSupported() && gyroscope==null) {
            gyroHeading = azimuth;
            if (Math.abs(gyroHeading - lastNotifiedGyroHeading) > 0.5)
                notifyGyroHeadingChanged();
        }
    }

    /**
     * Handle an Android gyroscope sensor signal, see {@link android.hardware.SensorEvent SensorEvent.values} for details.
     * Values are in rad/sec and convention is that they are right-hand rule
     * rotations (counter-clockwise) about the corresponding axes, where the x-axis points right, the y-axis points to
     * the top of the screen, and the z-axis points coming out of the screen.
     * @param event a gyroscope sensor signal
     */
    private void handleGyroscope(SensorEvent event) {
        double shiftPerStep = 0.0;
        double dt = 0.0;
        // The first event only records its timestamp; dt stays 0 so the heading does not change.
        if (lastGyroTimestamp != 0) {
            // dt is time interval in sec. event.values is in rad/sec, about the x,y,z axes.
            dt = (event.timestamp - lastGyroTimestamp) * (double) 1.0e-9f;
            // A gap over one second, or a timestamp going backwards, makes integration unreliable,
            // so the sample is skipped and the timestamp resynced.
            if (dt < -1 || dt > 1) {
                lastGyroTimestamp = event.timestamp;
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The x and y rates are rotated to match the display orientation, the same way the
            // rotation matrix is remapped; z is unchanged by screen rotation.
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    x = -event.values[1];
                    y =  event.values[0];
                    break;
                case Surface.ROTATION_180:
                    x = -event.values[0];
                    y = -event.values[1];
                    break;
                case Surface.ROTATION_270:
                    x =  event.values[1];
                    y = -event.values[0];
                    break;
            }
            float p = pitch;
            float r = roll;
            // Near 90 degrees of pitch, cos(p) approaches zero and the projection blows up; past
            // 65 degrees the reflected pitch keeps cos(p) at least about 0.42.
            if (Math.abs(pitch) > maxTilt) {
                // Strongly tilted device: reflect the pitch and use the y-axis rate instead of z.
                p = (float)(Math.PI/2 - Math.abs(p));
                r = 0f;
                z = y;
            }                
            // The body rates are projected onto the vertical axis using pitch and roll, giving the
            // yaw rate in rad/s.
            shiftPerStep = z * Math.cos(r)/Math.cos(p) - x * Math.sin(r)/Math.cos(p);
        }
        lastGyroTimestamp = event.timestamp;
        // While frozen the timestamp still advances, so unfreezing does not integrate over the
        // frozen interval.
        if (frozen) {
            return;
        }
        // Negated because counter-clockwise rotation is positive for the gyroscope but azimuth
        // grows clockwise; e.g. 0.1 rad/s for 0.02 s gives -0.115 degrees.
        gyroHeading += Math.toDegrees(-shiftPerStep * dt);
        if (Math.abs(gyroHeading - lastNotifiedGyroHeading) > 0.5)
            notifyGyroHeadingChanged();
    }

    /**
     * Start listening for location updates and set the magnetic declination
     * from the cached value or the last known network location if available.
     * @param context a valid Context object
     */
    public void startLocationUpdates(Context context) {
        // Start with the cached value, if available
        if (!isLocationSupported()) return;
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float dec = prefs.getFloat("last_known_magnetic_declination_deg", Float.NaN);
        // NaN is the default when no value was ever stored, so the cached declination is used only
        // if one was saved before.
        if (!Double.isNaN(dec)) {
            declination = dec;
            notifyDeclinationChanged();
        }
        
        if (locationListener == null)
            locationListener = new LocationListener() {
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {}

                public void onLocationChanged(Location location) {
                    if (location != null) {
                        GeomagneticField geomagneticField = new GeomagneticField(
                                (float) location.getLatitude(),
                                (float) location.getLongitude(), 0,
                                System.currentTimeMillis());
                        declination = geomagneticField.getDeclination();
                        notifyDeclinationChanged();
                    }
                }
            };
        // Make sure there is an update now.
        locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        // Register for updates
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Updates come at most every 10 minutes (600000 ms) and after 1 km of movement, since
            // declination changes slowly with position.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 1000.0f, locationListener);
        }
    }

    /**
     * Stop location listener.
     */
    private void stopLocationUpdates() {
        if (!isLocationSupported()) return;
        locationManager.removeUpdates(locationListener);
    }

    private void notifySteps(int nsteps) {
        for (Listener listener: listeners)
            listener.onStepCount(nsteps);
    }

    private void notifyAzimuthChanged() {
        for (Listener listener: listeners)
            listener.onAzimuthChanged(azimuth);
        lastNotifiedAzimuth = azimuth;
    }

    private void notifyGyroHeadingChanged() {
        for (Listener listener: listeners)
            listener.onGyroHeadingChanged(gyroHeading);
        lastNotifiedGyroHeading = gyroHeading;
    }

    private void notifyDeclinationChanged() {
        // Changes under 0.5 degrees are neither saved nor reported, to avoid repeated preference
        // writes.
        if (Math.abs(declination - lastSavedDeclination) < 0.5) return;
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            final float dec = (float)declination;
            editor.putFloat("last_known_magnetic_declination_deg", dec);
            editor.putLong("last_known_magnetic_declination_deg_time", System.currentTimeMillis());
            // commit writes synchronously, and this can run on the sensor or location callback
            // thread.
            editor.commit();
        }
        
        lastSavedDeclination = declination;
        for (Listener listener: listeners)
            listener.onDeclinationChanged(declination);
    }
    
    private void resetGyroHeading() {
        gyroHeading = 0.0;
    }

}
