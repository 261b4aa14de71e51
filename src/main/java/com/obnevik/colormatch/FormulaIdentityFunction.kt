package com.obnevik.colormatch

// Bound reference to LocalHaocaiRepository.formulaIdentity.
private class FormulaIdentityFunction(
    private val receiver: LocalHaocaiRepository
) : (Formula) -> String {
    /**
     * Each call delegates to formulaIdentity.
     */
    override fun invoke(formula: Formula): String = receiver.formulaIdentity(formula)
}
