// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.animation

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import kotlin.math.min

class MapAnimationOptions(val duration: Long?) {
    class Builder {
        private var duration: Long? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }

    companion object {
        fun mapAnimationOptions(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}

class CameraAnimationsPlugin(private val map: MapboxMap) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * easeTo here runs flyTo's linear steps, whereas in Mapbox flyTo zooms out and back in
     * mid-flight and easeTo does not.
     */
    fun easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) = flyTo(cameraOptions, animationOptions)

    /** Centre and zoom change linearly from the current camera to the target, a frame each 16 ms. */
    fun flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) {
        cancelAllAnimators()
        val duration = animationOptions?.duration ?: 0L
        if (duration < 1) return map.setCamera(cameraOptions)
        val from = map.cameraState
        val to = cameraOptions.center ?: from.center
        val start = SystemClock.uptimeMillis()
        handler.post(object : Runnable {
            override fun run() {
                val t = min(1.0, (SystemClock.uptimeMillis() - start).toDouble() / duration)
                fun step(a: Double, b: Double) = a + (b - a) * t
                val center = Point.fromLngLat(step(from.center.longitude(), to.longitude()), step(from.center.latitude(), to.latitude()))
                map.moveCamera(CameraOptions.Builder().center(center).zoom(step(from.zoom, cameraOptions.zoom ?: from.zoom)).build(), t == 1.0)
                if (t < 1) handler.postDelayed(this, 16)
            }
        })
    }

    fun cancelAllAnimators() = handler.removeCallbacksAndMessages(null)
}

val MapView.camera get() = plugin { CameraAnimationsPlugin(getMapboxMap()) }
