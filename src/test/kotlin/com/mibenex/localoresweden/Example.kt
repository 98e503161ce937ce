/*
 * Replays a text script against a Host, one command per line. touch, pause, resume, wait and
 * dispose act on the host directly. Any other first word becomes a MapApi call, with the rest of
 * the line parsed as a JSON array of arguments. After each line it prints the reply, then prints
 * and clears the messages sent to Dart.
 */
package com.mibenex.localoresweden

import androidx.lifecycle.Lifecycle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Runs the calls file named by -Dcalls, in the form that README.md gives. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Converts recursively so the codec receives Lists and nulls instead of org.json types.
     */
    private fun json(value: Any?): Any? = when (value) {
        is JSONArray -> List(value.length()) { json(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        val host = Host()
        // The leading "wait 0" runs work already posted to the main looper before the first
        // scripted line.
        for (line in listOf("wait 0") + File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val words = line.trim().split(" ")
            println("> $line")
            when (words[0]) {
                "touch" -> host.touch(words[1].toFloat(), words[2].toFloat())
                "pause" -> host.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                "resume" -> host.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                "wait" -> host.idle(words[1].toLong())
                "dispose" -> host.view.dispose()
                else -> {
                    // A line with no space gets the default "[]", so the call has no arguments.
                    val args = json(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
                    println("  reply ${host.call(words[0], *args.toTypedArray())}")
                }
            }
            host.sent.forEach { (method, args) -> println("  to Dart: $method $args") }
            host.sent.clear()
        }
    }
}
