package com.obnevik.colormatch

import java.util.Locale

// Four decimals at most, with trailing zeros and a trailing dot removed.
internal fun Double.formatOcrNumber(): String {
    // Locale.US keeps the dot decimal separator that trimEnd('.') relies on.
    return String.format(Locale.US, "%.4f", this).trimEnd('0').trimEnd('.')
}
