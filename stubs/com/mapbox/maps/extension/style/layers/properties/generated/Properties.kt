// Stand-in for the Mapbox Maps SDK v10: draws nothing.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class IconAnchor { CENTER }

enum class LineJoin { ROUND }
