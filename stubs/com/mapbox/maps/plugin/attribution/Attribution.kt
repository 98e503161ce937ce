// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView

class AttributionPlugin {
    /**
     * Only a flag in this stub; the SDK hides attribution.
     */
    var enabled = true
}

val MapView.attribution get() = plugin { AttributionPlugin() }
