/*
 * A MapView subclass that adds nothing of its own.
 */
package locamap.pigeon

import android.content.Context
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView

class CustomMapView(context: Context, mapInitOptions: MapInitOptions) : MapView(context, mapInitOptions)
