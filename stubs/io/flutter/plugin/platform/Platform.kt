// Stand-in for Flutter's Android embedding: no engine behind it.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

/**
 * Ignores the codec, which Flutter's factory keeps.
 */
abstract class PlatformViewFactory(createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
