// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

class ScaleBarPlugin {
    /**
     * Only a flag here; the SDK hides the scale bar.
     */
    var enabled = true
    var ratio = 0.5f
    var primaryColor = 0
    var secondaryColor = 0
    var textColor = 0
}

val MapView.scalebar get() = plugin { ScaleBarPlugin() }
