// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapView

class GesturesPlugin {
    /**
     * Flags only; no gestures are handled here.
     */
    var rotateEnabled = true
    var doubleTapToZoomInEnabled = true
    var doubleTouchToZoomOutEnabled = true
    var pitchEnabled = true
    var pinchToZoomEnabled = true
    var quickZoomEnabled = true
    var scrollEnabled = true
}

val MapView.gestures get() = plugin { GesturesPlugin() }
