/*
 * Turns proximity sensor readings into near and far calls on an AlarmReceiver. Each event first
 * notifies AlarmController, then fills in the receiver's sensor manager, sensor and maximum range
 * while the manager or sensor is still null. A near reading takes the proximity wake lock, marks
 * the alarm active and cancels the receiver's task before onProximityNear. A far reading clears
 * the flag and calls onProximityFar.
 */
package com.telsator.countdown;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.crash.reporting.ErrorReporter;
import com.telsator.countdown.util.AlarmController;

final class ProximitySensorListener implements SensorEventListener {
    final AlarmReceiver receiver;

    ProximitySensorListener(AlarmReceiver alarmReceiver) {
        this.receiver = alarmReceiver;
    }


    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
AlarmController.onSensorEvent();
        // With no proximity sensor, getDefaultSensor returns null, so the getMaximumRange call
        // throws; the exception is logged and maxRange keeps its old value.
        if (receiver.proximitySensor == null || receiver.sensorManager == null) {
            try {
                receiver.sensorManager = (SensorManager)CountdownApplication.appContext.getSystemService(Context.SENSOR_SERVICE);
                receiver.proximitySensor = receiver.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                receiver.maxRange = receiver.proximitySensor.getMaximumRange();
            }
            catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Half the maximum range is the cut-off: with a 5 cm range, a reading under 2.5 counts
            // as near.
            if (event.values[0] < (receiver.maxRange/2f)) {
                WakeLockManager.acquireProximityLock();
                receiver.alarmActive = true;
                receiver.cancelTask();
                receiver.onProximityNear();
            }
            else {
                receiver.alarmActive = false;
                receiver.onProximityFar();
            }
        }
    }
}
