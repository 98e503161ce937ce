// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

@Suppress("UNCHECKED_CAST")
abstract class AnnotationOptions<G : Geometry, O : AnnotationOptions<G, O>> {
    internal var geometry: G? = null
    internal val values = HashMap<String, Any>()

    fun withGeometry(geometry: G): O {
        this.geometry = geometry
        return this as O
    }

    protected fun with(name: String, value: Any): O {
        values[name] = value
        return this as O
    }
}

class PointAnnotationOptions : AnnotationOptions<Point, PointAnnotationOptions>() {
    fun withIconColor(iconColor: Int) = with("iconColor", iconColor)
    fun withIconImage(iconImage: String) = with("iconImage", iconImage)
    fun withIconSize(iconSize: Double) = with("iconSize", iconSize)
    fun withIconHaloColor(iconHaloColor: String) = with("iconHaloColor", iconHaloColor)
    fun withIconHaloWidth(iconHaloWidth: Double) = with("iconHaloWidth", iconHaloWidth)
    fun withIconAnchor(iconAnchor: IconAnchor) = with("iconAnchor", iconAnchor)
}

class CircleAnnotationOptions : AnnotationOptions<Point, CircleAnnotationOptions>() {
    fun withCircleColor(circleColor: Int) = with("circleColor", circleColor)
    fun withCircleRadius(circleRadius: Double) = with("circleRadius", circleRadius)
    fun withCircleBlur(circleBlur: Double) = with("circleBlur", circleBlur)
}

class PolylineAnnotationOptions : AnnotationOptions<LineString, PolylineAnnotationOptions>() {
    fun withLineColor(lineColor: Int) = with("lineColor", lineColor)
    fun withLineWidth(lineWidth: Double) = with("lineWidth", lineWidth)
    fun withLineBlur(lineBlur: Double) = with("lineBlur", lineBlur)
    fun withLineJoin(lineJoin: LineJoin) = with("lineJoin", lineJoin)
}

class Annotation<G : Geometry>(val id: Long, val geometry: G, val values: Map<String, Any>)

open class AnnotationManager<G : Geometry, O : AnnotationOptions<G, O>>(val config: AnnotationConfig) {
    private var nextId = 0L
    private val kept = ArrayList<Annotation<G>>()
    val annotations get() = kept.toList()

    /**
     * Only stores the annotations, numbering ids from 0; the SDK's manager also draws them on the
     * map.
     */
    fun create(options: List<O>) = options.map { Annotation(nextId++, it.geometry!!, HashMap(it.values)) }.also { kept += it }

    /**
     * Only removes entries from this list; the SDK also erases the annotations from the map.
     */
    fun delete(annotations: List<Annotation<G>>) {
        kept -= annotations.toSet()
    }

    fun deleteAll() = kept.clear()
}

class PointAnnotationManager(config: AnnotationConfig) : AnnotationManager<Point, PointAnnotationOptions>(config) {
    /**
     * These flags are only stored here; in the SDK they set the placement options of the manager's
     * symbol layer.
     */
    var iconAllowOverlap: Boolean? = null
    var iconIgnorePlacement: Boolean? = null
}

class CircleAnnotationManager(config: AnnotationConfig) : AnnotationManager<Point, CircleAnnotationOptions>(config)

class PolylineAnnotationManager(config: AnnotationConfig) : AnnotationManager<LineString, PolylineAnnotationOptions>(config)

fun AnnotationPlugin.createPointAnnotationManager(annotationConfig: AnnotationConfig) =
    PointAnnotationManager(annotationConfig).also { managers += it }

fun AnnotationPlugin.createCircleAnnotationManager(annotationConfig: AnnotationConfig) =
    CircleAnnotationManager(annotationConfig).also { managers += it }

fun AnnotationPlugin.createPolylineAnnotationManager(annotationConfig: AnnotationConfig) =
    PolylineAnnotationManager(annotationConfig).also { managers += it }
