// Stand-in for Flutter's Android embedding: no engine behind it.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle

class HiddenLifecycleReference(val lifecycle: Lifecycle)
