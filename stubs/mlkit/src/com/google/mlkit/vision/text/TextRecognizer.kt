// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), which Maven Central does
// not serve. It hands each image on to Debian's tesseract (packages tesseract-ocr and
// tesseract-ocr-chi-sim) and builds the Text from tesseract's TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Recognises text on a background thread: the bitmap is written to a temporary PNG and read by
 * `tesseract <png> - -l <languages> tsv`. Level-5 TSV rows are words with their boxes; they are
 * grouped by block_num/par_num/line_num into lines and by block_num into blocks. A missing
 * tesseract or a non-zero exit fails the task.
 */
class TextRecognizer internal constructor(
    private val languages: String,
) {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mlkit-standin-tesseract").apply { isDaemon = true }
    }

    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        worker.execute {
            val text = try {
                recognize(image)
            } catch (e: Exception) {
                task.setException(e)
                return@execute
            }
            task.setResult(text)
        }
        return task
    }

    fun close() {
        worker.shutdown()
    }

    private fun recognize(image: InputImage): Text {
        val png = File.createTempFile("mlkit-standin-", ".png")
        val errors = File.createTempFile("mlkit-standin-", ".log")
        var process: Process? = null
        try {
            FileOutputStream(png).use { out ->
                if (!image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw IOException("Bitmap could not be written as PNG")
                }
            }
            process = ProcessBuilder("tesseract", png.absolutePath, "-", "-l", languages, "tsv")
                .redirectError(errors)
                .start()
            process.outputStream.close()
            val tsv = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                throw IOException("tesseract exited with $exitCode: ${errors.readText().trim()}")
            }
            return parseTsv(tsv)
        } finally {
            process?.destroy()
            png.delete()
            errors.delete()
        }
    }

    private fun parseTsv(tsv: String): Text {
        // Columns: level page_num block_num par_num line_num word_num left top width height conf text
        val lines = LinkedHashMap<Triple<Int, Int, Int>, MutableList<Text.Element>>()
        tsv.lineSequence().forEach { row ->
            val columns = row.split('\t', limit = 12)
            if (columns.size < 12 || columns[0] != "5") return@forEach
            val word = columns[11].trim()
            if (word.isEmpty()) return@forEach
            val left = columns[6].toInt()
            val top = columns[7].toInt()
            val box = Rect(left, top, left + columns[8].toInt(), top + columns[9].toInt())
            val key = Triple(columns[2].toInt(), columns[3].toInt(), columns[4].toInt())
            lines.getOrPut(key) { mutableListOf() } += Text.Element(word, box)
        }
        val blocks = LinkedHashMap<Int, MutableList<Text.Line>>()
        val lineTexts = mutableListOf<String>()
        lines.forEach { (key, elements) ->
            blocks.getOrPut(key.first) { mutableListOf() } += Text.Line(elements)
            lineTexts += lineText(elements)
        }
        return Text(
            text = lineTexts.joinToString("\n"),
            textBlocks = blocks.values.map { Text.TextBlock(it) },
        )
    }

    /**
     * Words are joined by a space, except where Chinese text goes on: tesseract splits runs of
     * Chinese characters into words, so two Chinese words closer than the line height, or a Chinese
     * word and another closer than a quarter of it, are joined without one.
     */
    private fun lineText(elements: List<Text.Element>): String = buildString {
        elements.forEachIndexed { index, element ->
            if (index > 0) {
                val previous = elements[index - 1]
                val previousBox = previous.boundingBox!!
                val box = element.boundingBox!!
                val gap = box.left - previousBox.right
                val height = maxOf(box.bottom - box.top, previousBox.bottom - previousBox.top)
                val chineseSides = listOf(isChinese(previous.text.last()), isChinese(element.text.first())).count { it }
                val joined = (chineseSides == 2 && gap < height) || (chineseSides == 1 && gap * 4 < height)
                if (!joined) append(' ')
            }
            append(element.text)
        }
    }

    private fun isChinese(char: Char): Boolean =
        Character.UnicodeScript.of(char.code) == Character.UnicodeScript.HAN ||
            Character.UnicodeBlock.of(char) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
            Character.UnicodeBlock.of(char) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
}
