package com.obnevik.colormatch

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

/**
 * Reads the whole stream but stops with PayloadTooLargeException once more than maxBytes arrive.
 */
internal fun readBytesLimited(input: InputStream, maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        if (output.size().toLong() + count > maxBytes) throw PayloadTooLargeException(maxBytes)
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

internal fun readUtf8Limited(input: InputStream, maxBytes: Int): String =
    String(readBytesLimited(input, maxBytes), StandardCharsets.UTF_8)
