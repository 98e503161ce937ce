// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationConfig(val belowLayerId: String? = null, val layerId: String? = null)

class AnnotationPlugin {
    val managers = ArrayList<Any>()
}

val MapView.annotations get() = plugin { AnnotationPlugin() }
