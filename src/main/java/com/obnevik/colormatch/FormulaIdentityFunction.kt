package com.obnevik.colormatch

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LocalHaocaiRepository.formulaIdentity.
private class FormulaIdentityFunction(
    receiver: LocalHaocaiRepository
) : (Formula) -> String,
    FunctionReferenceImpl(
        1,
        receiver,
        LocalHaocaiRepository::class.java,
        "formulaIdentity",
        "formulaIdentity(Lcom/obnevik/colormatch/Formula;)Ljava/lang/String;",
        0
    ) {
    /**
     * receiver holds the repository passed to the constructor, so this cast always succeeds. Each
     * call delegates to formulaIdentity.
     */
    override fun invoke(formula: Formula): String = (receiver as LocalHaocaiRepository).formulaIdentity(formula)
}
