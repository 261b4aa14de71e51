/*
 * Reads an image from a content Uri, runs ML Kit Chinese text recognition on it and turns the
 * recognized words into an ERP BOM layout, with a second, zoomed pass over the table when the
 * first result looks incomplete. Decoding downsamples the image, lets FormulaErpGridDetector look
 * for grid lines, and may then upscale the bitmap, scaling the grid to match. Each recognize call
 * makes its own single-thread executor, and decoding, both OCR passes and every listener run on
 * it, so per-call state such as the finished flag and the collected crop results is only touched
 * from that thread. Crop results are mapped back into source coordinates and merged with the
 * heading words from the first pass. Candidate layouts are then ranked mainly by how closely the
 * BOM weight total matches the production quantity.
 */
package com.obnevik.colormatch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

internal class FormulaOcrEngine(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Returns through callback on the executor thread, not the caller's thread: a decode failure,
     * an OCR failure, a blank-text failure or a scan built from the best layout.
     */
    fun recognize(uri: Uri, callback: (Result<FormulaOcrScan>) -> Unit) {
        // A fresh daemon executor per call, so an unfinished scan never keeps the process alive;
        // it is shut down in finish or on decode failure.
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "obnevik-formula-ocr").apply { isDaemon = true }
        }
        executor.execute {
            // On a decode failure the executor is shut down and the error reported, and
            // return@execute skips the rest of this task.
            val decoded = runCatching { decodeForOcr(uri) }.onFailure {
                executor.shutdownNow()
                callback(Result.failure(IllegalArgumentException("无法读取所选图片：${it.message}")))
            }.getOrElse { return@execute }
            val source = decoded.bitmap
            val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

            // Guards finish so the recognizer is closed, the source recycled and the callback
            // invoked no more than once.
            var finished = false
            fun finish(result: Result<FormulaOcrScan>) {
                if (finished) return
                finished = true
                // The recognizer and source bitmap are released before the callback runs; the scan
                // passed on holds only text and layout data, not the bitmap.
                recognizer.close()
                source.recycle()
                callback(result)
                executor.shutdown()
            }

            // Listeners are given the executor, so results are handled on the same single thread
            // as decoding.
            recognizer.process(InputImage.fromBitmap(source, 0))
                .addOnSuccessListener(executor) { firstPass ->
                    val firstTokens = firstPass.tokensFrom()
                    val firstLayout = FormulaErpLayoutParser.parse(firstTokens, source.width, source.height, decoded.grid)
                    // Images of normal shape that already yield at least MIN_EXPECTED_ROWS rows
                    // keep the first-pass result with no second pass.
                    if (!needsTableEnhancement(source, firstLayout)) {
                        finish(scanResult(firstPass.text, firstLayout))
                        return@addOnSuccessListener
                    }
                    // A crop that throws is treated like having no crops, so the first-pass result
                    // is still delivered.
                    val crops = runCatching { createEnhancedTableCrops(source, decoded.grid) }.getOrNull()
                    if (crops.isNullOrEmpty()) {
                        finish(scanResult(firstPass.text, firstLayout))
                        return@addOnSuccessListener
                    }
                    recognizeCrops(recognizer, crops, executor) { results ->
                        val usable = results.filter { it.result != null }
                        // When every crop failed recognition, the crops are freed here because the
                        // later recycle step is never reached.
                        if (usable.isEmpty()) {
                            crops.forEach { it.bitmap.recycle() }
                            finish(scanResult(firstPass.text, firstLayout))
                            return@recognizeCrops
                        }

                        // Crop coordinates go back to source space as offset plus crop coordinate
                        // divided by scale, and only tokens whose centre falls inside the unpadded
                        // core column are kept, which drops words read from the padding that
                        // overlaps neighbouring columns. Duplicates are removed by text plus
                        // centre rounded into 3-pixel cells, e.g. centres (101.4, 52.0) and
                        // (100.2, 50.6) both give cell 33|17 and collapse to one token.
                        val mappedTokens = usable.flatMap { item ->
                            val crop = item.crop
                            item.result!!
                                .tokensFrom(
                                    offsetX = crop.left,
                                    offsetY = crop.top,
                                    inverseScale = 1.0 / crop.scale,
                                )
                                .filter { it.centerX >= crop.coreLeft && it.centerX <= crop.coreRight }
                        }.distinctBy {
                            "${it.text}|${it.centerX.roundToInt() / 3}|${it.centerY.roundToInt() / 3}"
                        }
                        // 把表格上方的原始文字（品名、规格、生产数量）补回裁剪结果。
                        val tableTop = crops.minOf { it.top }
                        // Only words above the topmost crop survive from the first pass, so table
                        // cells are taken from the zoomed crops alone.
                        val preservedTopTokens = firstTokens.filter { it.centerY < tableTop }
                        val cropLayout = FormulaErpLayoutParser.parse(
                            tokens = preservedTopTokens + mappedTokens,
                            imageWidth = source.width,
                            imageHeight = source.height,
                            grid = decoded.grid,
                        )
                        val mergedLayout = mergeLayouts(firstLayout, cropLayout)
                        // firstLayout can never beat itself, since every rule in isBetterLayout
                        // ties, so this yields cropLayout when it ranks above the first pass and
                        // firstLayout otherwise.
                        val bestLayout = listOf(cropLayout, firstLayout)
                            .firstOrNull { isBetterLayout(it, firstLayout) }
                            ?: firstLayout
                        val layout = if (isBetterLayout(mergedLayout, bestLayout)) mergedLayout else bestLayout
                        // Reference identity, not equality: mergeLayouts always returns a new
                        // copy, so a winning merged layout counts as enhanced even when its
                        // content matches the first pass.
                        val enhanced = layout !== firstLayout
                        val finalLayout = if (enhanced) {
                            // The note says which crop strategy was used, grid columns or the
                            // fixed BOM region, and is placed first in the warnings with
                            // duplicates removed.
                            val note = if (decoded.grid != null) {
                                "已检测 ERP 真实横线/竖线，并按实际单元格边界恢复 BOM。"
                            } else {
                                "未定位到完整网格线，已启用 BOM 区域裁切放大二次识别。"
                            }
                            layout.copy(warnings = (listOf(note) + layout.warnings).distinct())
                        } else {
                            layout
                        }
                        // Crop texts are appended under labelled separators only when an enhanced
                        // layout was chosen; otherwise the raw text is the first pass alone.
                        val rawText = buildString {
                            append(firstPass.text.trim())
                            if (enhanced) {
                                usable.forEach { item ->
                                    val text = item.result?.text?.trim().orEmpty()
                                    if (text.isNotBlank()) {
                                        append('\n')
                                        append("--- ${item.crop.label}增强 OCR ---")
                                        append('\n')
                                        append(text)
                                    }
                                }
                            }
                        }
                        crops.forEach { it.bitmap.recycle() }
                        finish(scanResult(rawText, finalLayout))
                    }
                }.addOnFailureListener(executor) {
                    // A failure of the full-image pass ends the scan; crop failures never reach
                    // here because recognizeCrops records them as null results.
                    finish(Result.failure(IllegalStateException("OCR 识别失败：${it.message}", it)))
                }
        }
    }

    /**
     * Blank OCR text is an error, and when the layout yields no parser text the trimmed raw OCR
     * text is used in its place.
     */
    private fun scanResult(rawText: String, layout: FormulaErpLayout): Result<FormulaOcrScan> {
        val cleanRaw = rawText.trim()
        if (cleanRaw.isBlank()) {
            return Result.failure(IllegalStateException("图片中没有识别到文字，请使用完整、清晰、无二次压缩的 ERP 截图。"))
        }
        val parserText = layout.parserText().ifBlank { cleanRaw }
        return Result.success(FormulaOcrScan(cleanRaw, parserText, layout.warnings, layout.detected))
    }

    /**
     * The better-ranked layout is the base, and ties keep first. Each extra row whose code,
     * ignoring case, is missing goes right after the nearest earlier extra row already present,
     * else before the nearest later one, else at the end. Inserted rows become anchors for later
     * ones: base [A, C] with extra [A, B, C, D] places B after A, then D after C, giving [A, B, C,
     * D].
     */
    private fun mergeLayouts(first: FormulaErpLayout, second: FormulaErpLayout): FormulaErpLayout {
        val base = if (isBetterLayout(second, first)) second else first
        val extra = if (base === first) second else first
        val mergedRows = base.rows.toMutableList()
        extra.rows.forEachIndexed { index, row ->
            if (mergedRows.none { it.code.equals(row.code, ignoreCase = true) }) {
                val previous = extra.rows.take(index).lastOrNull { candidate ->
                    mergedRows.any { it.code.equals(candidate.code, ignoreCase = true) }
                }?.code
                val next = extra.rows.drop(index + 1).firstOrNull { candidate ->
                    mergedRows.any { it.code.equals(candidate.code, ignoreCase = true) }
                }?.code
                val insertAt = when {
                    previous != null -> mergedRows.indexOfLast { it.code.equals(previous, ignoreCase = true) } + 1
                    next != null -> mergedRows.indexOfFirst { it.code.equals(next, ignoreCase = true) }.coerceAtLeast(0)
                    else -> mergedRows.size
                }
                mergedRows.add(insertAt.coerceIn(0, mergedRows.size), row)
            }
        }
        // Blank header fields of the base are filled from the other layout, and warnings from both
        // are joined with duplicates removed.
        return base.copy(
            productSpecification = base.productSpecification.ifBlank { extra.productSpecification },
            parentName = base.parentName.ifBlank { extra.parentName },
            productionQuantity = base.productionQuantity.ifBlank { extra.productionQuantity },
            rows = mergedRows,
            warnings = (base.warnings + extra.warnings).distinct(),
        )
    }

    /**
     * Compares in strict order: consistency rank, then relative weight error only when both ranks
     * are 0, then more rows, then fewer rows needing review, then fewer warnings. A full tie
     * returns false, so the current layout is kept.
     */
    private fun isBetterLayout(candidate: FormulaErpLayout, current: FormulaErpLayout): Boolean {
        val candidateScore = layoutQuality(candidate)
        val currentScore = layoutQuality(current)
        if (candidateScore.consistencyRank != currentScore.consistencyRank) {
            return candidateScore.consistencyRank > currentScore.consistencyRank
        }
        if (candidateScore.consistencyRank == 0 &&
            candidateScore.relativeError != currentScore.relativeError
        ) {
            return candidateScore.relativeError < currentScore.relativeError
        }
        if (candidateScore.rowCount != currentScore.rowCount) {
            return candidateScore.rowCount > currentScore.rowCount
        }
        if (candidateScore.reviewCount != currentScore.reviewCount) {
            return candidateScore.reviewCount < currentScore.reviewCount
        }
        return candidate.warnings.size < current.warnings.size
    }

    /**
     * Rows count toward the BOM total only in kg, g or mg; any other unit adds 0 grams. Rank 2
     * means the total is within max(1 g, 0.02 % of target), e.g. target 50 kg allows 10 g, so 49
     * 995 g ranks 2 while 49 000 g ranks 0 with error 0.02. An unreadable target ranks 1, above a
     * clear mismatch.
     */
    private fun layoutQuality(layout: FormulaErpLayout): LayoutQuality {
        val targetGrams = quantityToGrams(layout.productionQuantity)
        val bomGrams = layout.rows.sumOf { row ->
            when (row.unit.lowercase(Locale.ROOT)) {
                "kg" -> row.amount * 1000.0
                "g" -> row.amount
                "mg" -> row.amount / 1000.0
                else -> 0.0
            }
        }
        // A missing or non-positive target gives infinite error, so such a layout never wins the
        // error comparison.
        val error = if (targetGrams == null || targetGrams <= 0.0) {
            Double.POSITIVE_INFINITY
        } else {
            abs(bomGrams - targetGrams) / targetGrams
        }
        val rank = when {
            targetGrams == null -> 1
            abs(bomGrams - targetGrams) <= maxOf(1.0, targetGrams * 0.0002) -> 2
            else -> 0
        }
        return LayoutQuality(rank, error, layout.rows.size, layout.rows.count { it.needsReview })
    }

    /**
     * Takes the first number in the text, reading a comma as the decimal mark, so "1,5 kg" becomes
     * 1500 grams. A bare g must stand between whitespace or string ends to count. The kilogram
     * test comes first because 千克 also contains 克.
     */
    private fun quantityToGrams(value: String): Double? {
        val number = Regex("[-+]?[0-9]+(?:[.,][0-9]+)?").find(value)
            ?.value
            ?.replace(',', '.')
            ?.toDoubleOrNull()
            ?: return null
        val lower = value.lowercase(Locale.ROOT)
        return when {
            "kg" in lower || "公斤" in lower || "千克" in lower -> number * 1000.0
            Regex("(^|\\s)g($|\\s)").containsMatchIn(lower) || "克" in lower -> number
            else -> null
        }
    }

    /**
     * Elements without a bounding box are dropped. With a crop at left 200 and scale 2.0, an
     * element at crop x 300 maps to 200 + 150 = 350 in source pixels.
     */
    private fun Text.tokensFrom(
        offsetX: Int = 0,
        offsetY: Int = 0,
        inverseScale: Double = 1.0,
    ): List<FormulaOcrToken> = textBlocks.flatMap { block ->
        block.lines.flatMap { line ->
            line.elements.mapNotNull { element ->
                element.boundingBox?.let { box ->
                    FormulaOcrToken(
                        text = element.text,
                        left = offsetX + (box.left * inverseScale).roundToInt(),
                        top = offsetY + (box.top * inverseScale).roundToInt(),
                        right = offsetX + (box.right * inverseScale).roundToInt(),
                        bottom = offsetY + (box.bottom * inverseScale).roundToInt(),
                    )
                }
            }
        }
    }

    /**
     * A 1920×1080 capture has ratio about 1.78, so it is not wide and is enhanced only when fewer
     * than MIN_EXPECTED_ROWS rows were parsed.
     */
    private fun needsTableEnhancement(bitmap: Bitmap, layout: FormulaErpLayout): Boolean {
        val wideCapture = bitmap.width.toDouble() / bitmap.height >= WIDE_IMAGE_RATIO
        return wideCapture || layout.rows.size < MIN_EXPECTED_ROWS
    }

    private fun createEnhancedTableCrops(
        source: Bitmap,
        grid: FormulaErpGridGeometry?,
    ): List<EnhancedCrop> {
        // With a usable grid, the first five columns are cropped one by one across the full table
        // height. Each crop is padded sideways by max(3 px, 0.4 % of width), while its core stays
        // the unpadded column, and labels are assigned by column position.
        if (grid != null && grid.columns.size >= 5 && grid.rows.isNotEmpty()) {
            val labels = listOf("子件名称列", "子件编码列", "规格型号列", "计量单位列", "需用数量列")
            val paddingX = maxOf(3, (source.width * 0.004).roundToInt())
            val top = grid.tableTop.coerceIn(0, source.height - 2)
            val bottom = grid.rows.last().end.coerceIn(top + 2, source.height)
            return grid.columns.take(5).mapIndexed { index, column ->
                createScaledCrop(
                    source = source,
                    left = (column.start - paddingX).coerceAtLeast(0),
                    top = top,
                    right = (column.end + paddingX).coerceAtMost(source.width),
                    bottom = bottom,
                    targetHeight = TARGET_TABLE_HEIGHT,
                    maxScale = MAX_COLUMN_UPSCALE,
                    coreLeft = column.start,
                    coreRight = column.end,
                    label = labels[index],
                )
            }
        }
        // Without such a grid, a single region is cropped from grid edges where known, else fixed
        // fractions; e.g. a 1000×600 image with no grid gives left 0, top 114, right 570, bottom
        // 582. The coercions keep the region at least 2 pixels wide and tall.
        val left = grid?.columns?.firstOrNull()?.let { (it.start - source.width * 0.04).roundToInt().coerceAtLeast(0) } ?: 0
        val top = (grid?.tableTop ?: (source.height * TABLE_TOP_RATIO).roundToInt()).coerceIn(0, source.height - 2)
        val right = (grid?.columns?.lastOrNull()?.end ?: (source.width * TABLE_RIGHT_RATIO).roundToInt()).coerceIn(left + 2, source.width)
        val bottom = (grid?.rows?.lastOrNull()?.end ?: (source.height * TABLE_BOTTOM_RATIO).roundToInt()).coerceIn(top + 2, source.height)
        return listOf(
            createScaledCrop(
                source = source,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                targetHeight = TARGET_TABLE_HEIGHT,
                maxScale = MAX_TABLE_UPSCALE,
                coreLeft = left,
                coreRight = right,
                label = "BOM 区域",
            ),
        )
    }

    private fun createScaledCrop(
        source: Bitmap,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        targetHeight: Int,
        maxScale: Double,
        coreLeft: Int,
        coreRight: Int,
        label: String,
    ): EnhancedCrop {
        val cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        // Scale is clamped to [1, maxScale], so crops are never shrunk; a 600-pixel-high crop
        // wants 3.0, which stays 3.0 for a column but becomes 2.5 for the whole region.
        val scale = (targetHeight.toDouble() / cropped.height).coerceIn(1.0, maxScale)
        // Below about 1 % enlargement the crop is kept unscaled and recorded with scale 1.0, so
        // mapping tokens back stays exact.
        if (scale <= 1.01) return EnhancedCrop(cropped, left, top, 1.0, coreLeft, coreRight, label)
        return Bitmap.createScaledBitmap(
            cropped,
            (cropped.width * scale).roundToInt(),
            (cropped.height * scale).roundToInt(),
            true,
        ).also { scaled ->
            if (scaled !== cropped) cropped.recycle()
        }.let { EnhancedCrop(it, left, top, scale, coreLeft, coreRight, label) }
    }

    /**
     * Processes crops one after another, each listener starting the next index, so collected ends
     * with one entry per crop in crop order; a failed crop is stored with a null result rather
     * than stopping the chain.
     */
    private fun recognizeCrops(
        recognizer: TextRecognizer,
        crops: List<EnhancedCrop>,
        executor: ExecutorService,
        callback: (List<RecognizedCrop>) -> Unit,
    ) {
        val collected = mutableListOf<RecognizedCrop>()
        fun recognizeAt(index: Int) {
            if (index >= crops.size) {
                callback(collected)
                return
            }
            val crop = crops[index]
            recognizer.process(InputImage.fromBitmap(crop.bitmap, 0))
                .addOnSuccessListener(executor) {
                    collected += RecognizedCrop(crop, it)
                    recognizeAt(index + 1)
                }.addOnFailureListener(executor) {
                    collected += RecognizedCrop(crop, null)
                    recognizeAt(index + 1)
                }
        }
        recognizeAt(0)
    }

    /**
     * Copies every pixel into an int array of width times height entries for the grid detector.
     */
    private fun detectGrid(source: Bitmap): FormulaErpGridGeometry? {
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        return FormulaErpGridDetector.detect(
            pixels = pixels,
            width = source.width,
            height = source.height,
        )
    }

    /**
     * The first decode only reads the bounds to choose a sample size; the second decodes the
     * sampled ARGB_8888 bitmap. Grid detection runs on that bitmap, and a detector exception
     * simply leaves the grid null.
     */
    private fun decodeForOcr(uri: Uri): DecodedOcr {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode always returns null; only the stream itself must exist.
        val boundsInput = appContext.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("图片数据为空")
        boundsInput.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalStateException("图片尺寸无效")
        }
        val sampleSize = FormulaOcrDecodePolicy.sampleSize(
            width = bounds.outWidth,
            height = bounds.outHeight,
        )
        val decoded = appContext.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inSampleSize = sampleSize
            })
        } ?: throw IllegalStateException("图片数据为空")
        val grid = runCatching { detectGrid(decoded) }.getOrNull()
        val workingScale = FormulaOcrDecodePolicy.workingScale(decoded.width, decoded.height)
        // When the working scale enlarges the image, the grid is scaled by the same factor so its
        // coordinates match the bitmap used for OCR and cropping.
        if (workingScale <= 1.01) return DecodedOcr(decoded, grid)
        return Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * workingScale).roundToInt(),
            (decoded.height * workingScale).roundToInt(),
            true,
        ).also { scaled ->
            if (scaled !== decoded) decoded.recycle()
        }.let { DecodedOcr(it, grid?.scaledBy(workingScale)) }
    }

    /**
     * Each coordinate is scaled and rounded on its own, e.g. a band 100..140 at scale 1.5 becomes
     * 150..210.
     */
    private fun FormulaErpGridGeometry.scaledBy(scale: Double): FormulaErpGridGeometry = FormulaErpGridGeometry(
        tableTop = (tableTop * scale).roundToInt(),
        dataTop = (dataTop * scale).roundToInt(),
        rows = rows.map { band -> FormulaErpPixelBand((band.start * scale).roundToInt(), (band.end * scale).roundToInt()) },
        columns = columns.map { band -> FormulaErpPixelBand((band.start * scale).roundToInt(), (band.end * scale).roundToInt()) },
    )

    /**
     * left and top are the crop's offset in source pixels, scale is the enlargement applied, and
     * coreLeft..coreRight is the source x-range whose tokens are kept.
     */
    private data class EnhancedCrop(
        val bitmap: Bitmap,
        val left: Int,
        val top: Int,
        val scale: Double,
        val coreLeft: Int,
        val coreRight: Int,
        val label: String,
    )

    private data class DecodedOcr(
        val bitmap: Bitmap,
        val grid: FormulaErpGridGeometry?,
    )

    private data class RecognizedCrop(
        val crop: EnhancedCrop,
        val result: Text?,
    )

    /**
     * Fields are listed in the order isBetterLayout compares them.
     */
    private data class LayoutQuality(
        val consistencyRank: Int,
        val relativeError: Double,
        val rowCount: Int,
        val reviewCount: Int,
    )

    private companion object {
        // Thresholds for the second pass, fallback table bounds as fractions of image size, the
        // crop target height in pixels and the upscale limits for whole-region and single-column
        // crops.
        const val WIDE_IMAGE_RATIO = 1.8
        const val MIN_EXPECTED_ROWS = 3
        const val TABLE_TOP_RATIO = 0.19
        const val TABLE_RIGHT_RATIO = 0.57
        const val TABLE_BOTTOM_RATIO = 0.97
        const val TARGET_TABLE_HEIGHT = 1_800
        const val MAX_TABLE_UPSCALE = 2.5
        const val MAX_COLUMN_UPSCALE = 3.5
    }
}
