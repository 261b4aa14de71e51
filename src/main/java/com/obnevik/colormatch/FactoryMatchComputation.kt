/*
 * Holds the factory, historical and reference match results, with two flags about the formula
 * index and library.
 */
package com.obnevik.colormatch

internal data class FactoryMatchComputation(
    val factoryResults: List<MatchResult>,
    val historicalResults: List<HistoricalFormulaMatch>,
    val referenceResults: List<MatchResult>,
    val formulaIndexAllowed: Boolean,
    val formulaLibraryEmpty: Boolean,
)
