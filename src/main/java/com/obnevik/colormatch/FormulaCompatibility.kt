/*
 * A three-valued compatibility result that keeps UNKNOWN separate from both COMPATIBLE and
 * CONFLICT.
 */
package com.obnevik.colormatch

enum class FormulaCompatibility {
    COMPATIBLE,
    UNKNOWN,
    CONFLICT,
}
