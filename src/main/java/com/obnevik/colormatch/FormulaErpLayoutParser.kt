package com.obnevik.colormatch

import java.util.Locale

// Six decimals, then trailing zeros and a trailing dot stripped.
internal fun Double.toPlainOcrNumber(): String = String.format(Locale.US, "%.6f", this).trimEnd('0').trimEnd('.')
