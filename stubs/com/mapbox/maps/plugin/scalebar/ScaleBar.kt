// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.scalebar

import android.graphics.Color
import com.mapbox.maps.MapView

class ScaleBarPlugin {
    var enabled = true
    var ratio = 0.5f
    var primaryColor = Color.BLACK
    var secondaryColor = Color.WHITE
    var textColor = Color.BLACK
}

val MapView.scalebar get() = plugin { ScaleBarPlugin() }
