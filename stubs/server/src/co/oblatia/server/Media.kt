// Stand-in for the app's own backend (see BackendServer.kt): the sound file its audio entries point
// at, and plain one-colour cover and profile pictures, all made in code.
package co.oblatia.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

object Media {
    const val SAMPLE_RATE = 8000
    const val AUDIO_SECONDS = 1L

    /** One second of a quiet 440 Hz tone: 8 kHz, 16-bit mono PCM in a WAV container. */
    val toneWav: ByteArray by lazy {
        val samples = (SAMPLE_RATE * AUDIO_SECONDS).toInt()
        val data = samples * 2
        val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(data)
        for (i in 0 until samples) {
            buf.putShort((sin(2 * PI * 440 * i / SAMPLE_RATE) * 3000).toInt().toShort())
        }
        buf.array()
    }

    /** A solid rectangle in a colour taken from the key, so different titles look different. */
    fun solidPng(key: String, width: Int = 120, height: Int = 180): ByteArray {
        val h = key.hashCode()
        val rgb = (0x40 + (h and 0x7F) shl 16) or (0x40 + (h shr 8 and 0x7F) shl 8) or (0x40 + (h shr 16 and 0x7F))
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
