// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
    /**
     * Only a flag here; the SDK hides the compass.
     */
    var enabled = true
}

val MapView.compass get() = plugin { CompassPlugin() }
