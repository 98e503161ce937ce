// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

open class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    private val mapboxMap = MapboxMap(this, mapInitOptions.cameraOptions)
    internal val plugins = HashMap<Class<*>, Any>()

    fun getMapboxMap() = mapboxMap

    fun onDestroy() = mapboxMap.onDestroy()

    internal inline fun <reified T : Any> plugin(make: () -> T) = plugins.getOrPut(T::class.java, make) as T
}

class MapInitOptions(
    val context: Context,
    val resourceOptions: ResourceOptions,
    val cameraOptions: CameraOptions? = null,
    val textureView: Boolean = false
)

class ResourceOptions {
    class Builder {
        /**
         * This stub drops the token, whereas the Mapbox builder keeps it in the built
         * ResourceOptions.
         */
        fun accessToken(accessToken: String) = this
        fun build() = ResourceOptions()
    }
}

data class CameraOptions(val center: Point? = null, val zoom: Double? = null, val pitch: Double? = null) {
    class Builder {
        private var options = CameraOptions()
        fun center(center: Point?) = apply { options = options.copy(center = center) }
        fun zoom(zoom: Double?) = apply { options = options.copy(zoom = zoom) }
        fun pitch(pitch: Double?) = apply { options = options.copy(pitch = pitch) }
        fun build() = options
    }
}

class CameraState(val center: Point, val zoom: Double)

data class CameraBoundsOptions(val bounds: CoordinateBounds? = null, val maxZoom: Double? = null) {
    class Builder {
        private var options = CameraBoundsOptions()
        fun bounds(bounds: CoordinateBounds?) = apply { options = options.copy(bounds = bounds) }
        fun maxZoom(maxZoom: Double?) = apply { options = options.copy(maxZoom = maxZoom) }
        fun build() = options
    }
}

class CoordinateBounds(val southwest: Point, val northeast: Point)

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class ScreenCoordinate(val x: Double, val y: Double)

class Style(val styleURI: String) {
    val images = HashMap<String, Bitmap>()

    /**
     * This stub ignores sdf, whereas Mapbox uses it to treat the image as a signed distance field
     * that icon colours can tint.
     */
    fun addImage(imageId: String, bitmap: Bitmap, sdf: Boolean) {
        images[imageId] = bitmap
    }
}

class MapboxMap internal constructor(private val view: MapView, initialCamera: CameraOptions?) {
    private val handler = Handler(Looper.getMainLooper())
    private val loadedListeners = ArrayList<(MapLoadedEventData) -> Unit>()
    private val idleListeners = ArrayList<(MapIdleEventData) -> Unit>()
    private val cameraListeners = ArrayList<(CameraChangedEventData) -> Unit>()
    private var style: Style? = null
    private var bounds: CameraBoundsOptions? = null
    var cameraState = CameraState(initialCamera?.center ?: Point.fromLngLat(0.0, 0.0), initialCamera?.zoom ?: 0.0)
        private set

    fun loadStyleUri(styleUri: String, onStyleLoaded: ((Style) -> Unit)? = null) {
        val loaded = Style(styleUri)
        handler.post {
            style = loaded
            onStyleLoaded?.invoke(loaded)
            loadedListeners.forEach { it(MapLoadedEventData()) }
            idleListeners.forEach { it(MapIdleEventData()) }
        }
    }

    fun getStyle() = style

    internal fun onDestroy() = listOf(loadedListeners, idleListeners, cameraListeners).forEach { it.clear() }

    fun addOnMapLoadedListener(listener: (MapLoadedEventData) -> Unit) {
        loadedListeners += listener
    }

    fun addOnMapIdleListener(listener: (MapIdleEventData) -> Unit) {
        idleListeners += listener
    }

    fun addOnCameraChangeListener(listener: (CameraChangedEventData) -> Unit) {
        cameraListeners += listener
    }

    fun setCamera(cameraOptions: CameraOptions) = moveCamera(cameraOptions, true)

    /** Keeps the centre inside the bounds and the zoom at or below their max zoom. */
    internal fun moveCamera(cameraOptions: CameraOptions, idle: Boolean) {
        // This stub ignores pitch, whereas Mapbox tilts the camera by CameraOptions.pitch.
        val center = cameraOptions.center ?: cameraState.center
        val limit = bounds?.bounds
        cameraState = CameraState(
            if (limit == null) center else Point.fromLngLat(
                center.longitude().coerceIn(limit.southwest.longitude(), limit.northeast.longitude()),
                center.latitude().coerceIn(limit.southwest.latitude(), limit.northeast.latitude())
            ),
            (cameraOptions.zoom ?: cameraState.zoom).coerceIn(0.0, bounds?.maxZoom ?: 22.0)
        )
        cameraListeners.forEach { it(CameraChangedEventData()) }
        // This stub fires idle listeners synchronously inside setCamera, whereas Mapbox reports
        // map idle only after the new frame has rendered.
        if (idle) idleListeners.forEach { it(MapIdleEventData()) }
    }

    fun setBounds(options: CameraBoundsOptions) {
        bounds = options
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val scale = worldSize(cameraState.zoom)
        val point = world(coordinate)
        val center = world(cameraState.center)
        return ScreenCoordinate((point.x - center.x) * scale + view.width / 2.0, (point.y - center.y) * scale + view.height / 2.0)
    }

    fun coordinateForPixel(pixel: ScreenCoordinate) = coordinate(pixel.x, pixel.y, cameraState.center, cameraState.zoom)

    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val center = camera.center ?: cameraState.center
        val zoom = camera.zoom ?: cameraState.zoom
        return CoordinateBounds(
            coordinate(0.0, view.height.toDouble(), center, zoom),
            coordinate(view.width.toDouble(), 0.0, center, zoom)
        )
    }

    fun cameraForCoordinateBounds(bounds: CoordinateBounds, padding: EdgeInsets): CameraOptions {
        val southwest = world(bounds.southwest)
        val northeast = world(bounds.northeast)
        val scale = min(
            (view.width - padding.left - padding.right) / (northeast.x - southwest.x),
            (view.height - padding.top - padding.bottom) / (southwest.y - northeast.y)
        )
        val center = unworld(
            (southwest.x + northeast.x) / 2 - (padding.left - padding.right) / 2 / scale,
            (southwest.y + northeast.y) / 2 - (padding.top - padding.bottom) / 2 / scale
        )
        return CameraOptions.Builder().center(center).zoom(log2(scale / worldSize(0.0))).build()
    }

    private fun worldSize(zoom: Double) = 512.0 * view.resources.displayMetrics.density * 2.0.pow(zoom)

    private fun coordinate(x: Double, y: Double, center: Point, zoom: Double): Point {
        val scale = worldSize(zoom)
        val middle = world(center)
        return unworld(middle.x + (x - view.width / 2.0) / scale, middle.y + (y - view.height / 2.0) / scale)
    }

    /** Web Mercator, from 0 to 1 across the world, y growing southwards. */
    private fun world(point: Point) = ScreenCoordinate(
        (point.longitude() + 180) / 360,
        (1 - ln(tan(PI / 4 + Math.toRadians(point.latitude()) / 2)) / PI) / 2
    )

    private fun unworld(x: Double, y: Double) = Point.fromLngLat(x * 360 - 180, Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))))
}
