// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView

class LogoPlugin {
    /**
     * Only a flag here; the SDK hides the logo.
     */
    var enabled = true
}

val MapView.logo get() = plugin { LogoPlugin() }
