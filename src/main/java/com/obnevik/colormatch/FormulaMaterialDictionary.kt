package com.obnevik.colormatch

/**
 * The project carries no material list, so no OCR code is known and every material resolves to
 * its own trimmed code, name and specification.
 */
internal object FormulaMaterialDictionary {
    fun resolve(code: String, name: String, specification: String): CanonicalMaterial =
        CanonicalMaterial(code.trim(), name.trim(), specification.trim())

    /**
     * Returns the dictionary code an OCR value stands for, or null when it is not a known code.
     */
    fun matchOcrCode(value: String): String? = null
}
