// Stand-in for the maker's sensor library orientation source (sensor utilities, not rebuilt): computes the
// device orientation from the rotation vector sensor and tells its listeners.
package lib.core.base.common.util.sensor.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import lib.core.base.common.util.sensor.model.OrientationData;

public class OrientationProvider implements SensorEventListener {

    public interface OrientationListener {
        void onOrientationChanged(float azimuth, OrientationData orientationData);
    }

    private static OrientationProvider instance;

    private final SensorManager sensorManager;
    private final List<OrientationListener> listeners = new ArrayList<>();

    private OrientationProvider(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized OrientationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationProvider(context);
        }
        return instance;
    }

    /** Adds a listener; the sensor is listened to while there is one. */
    public synchronized void addListener(OrientationListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1 && sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public synchronized void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        float[] angles = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, angles);
        float azimuth = (float) ((Math.toDegrees(angles[0]) + 360) % 360);
        OrientationData data = new OrientationData(azimuth, (float) Math.toDegrees(angles[1]),
                (float) Math.toDegrees(angles[2]));
        List<OrientationListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (OrientationListener l : copy) {
            l.onOrientationChanged(azimuth, data);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
