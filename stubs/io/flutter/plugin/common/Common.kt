// Stand-in for Flutter's Android embedding: no engine behind it.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

/** Encodes null, booleans, Int, Long, Double, String and lists of them, one type byte before each value. */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { read(it) }

    /**
     * Writes big-endian through DataOutputStream, with 4-byte length prefixes and no padding,
     * unlike Flutter's codec, which uses native byte order, compact size prefixes and 8-byte
     * alignment for doubles.
     */
    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int -> { out.write(3); out.writeInt(value) }
            is Long -> { out.write(4); out.writeLong(value) }
            is Double -> { out.write(6); out.writeDouble(value) }
            is String -> { out.write(7); value.toByteArray().let { out.writeInt(it.size); out.write(it) } }
            is List<*> -> { out.write(12); out.writeInt(value.size); value.forEach { write(out, it) } }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * Bytes left over after the value are ignored here, whereas Flutter's decoder throws on them.
     */
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> buffer.double
        7 -> String(ByteArray(buffer.int).also { buffer.get(it) })
        12 -> List(buffer.int) { read(buffer) }
        else -> throw IllegalArgumentException("Message corrupted, type $type")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { c ->
            BinaryMessenger.BinaryReply { c.reply(codec.decodeMessage(it)) }
        })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                h.onMessage(codec.decodeMessage(message), Reply { reply.reply(codec.encodeMessage(it)) })
            }
        })
    }
}
