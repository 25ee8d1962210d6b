/*
 * Turns sensor events into angle callbacks. Accelerometer and magnetometer readings are cached.
 * Once both exist, each new reading of either recomputes the rotation matrix and calls
 * onZmfChange, onXmfChange and onYmfChange in that order. Orientation-sensor events skip that path
 * and report only their first value through onZOrientationChange. Other sensor types are ignored.
 */
package com.wellavia.lsbz.event

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class MySensorEventListener(private val callback: SensorEventCallback) : SensorEventListener {

    interface SensorEventCallback {
        fun onXmfChange(f: Float)
        fun onYmfChange(f: Float)
        fun onZmfChange(f: Float)
        fun onZOrientationChange(f: Float)
    }

    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor?.type) {
            // clone keeps a private copy, because the framework may reuse an event's values array
            // for later events.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
            @Suppress("DEPRECATION")
            Sensor.TYPE_ORIENTATION -> {
                callback.onZOrientationChange(event.values[0])
                return
            }
            else -> return
        }
        val g = gravity ?: return
        val m = geomagnetic ?: return
        // A false result, as in free fall, means nothing is reported for this reading.
        if (SensorManager.getRotationMatrix(rotation, null, g, m)) {
            SensorManager.getOrientation(rotation, orientation)
            // azimuth (around z), pitch (around x), roll (around y), in degrees
            callback.onZmfChange(Math.toDegrees(orientation[0].toDouble()).toFloat())
            callback.onXmfChange(Math.toDegrees(orientation[1].toDouble()).toFloat())
            callback.onYmfChange(Math.toDegrees(orientation[2].toDouble()).toFloat())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
