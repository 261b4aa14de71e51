/*
 * Thread-safe generation counter: each connection attempt takes a number, and callbacks are
 * accepted only while that number is current and the callback object is the expected instance.
 */
package com.obnevik.colormatch

class ConnectionGenerationGate(
    initialGeneration: Long = 0L,
) {
    private var generation: Long = initialGeneration

    @Synchronized
    fun next(): Long {
        // Wraps to 1 instead of overflowing.
        generation = if (generation == Long.MAX_VALUE) 1L else generation + 1L
        return generation
    }

    @Synchronized
    fun invalidate(): Long = next()

    @Synchronized
    fun current(): Long = generation

    @Synchronized
    fun isCurrent(candidateGeneration: Long): Boolean = candidateGeneration == generation

    @Synchronized
    fun <T : Any> accepts(
        candidateGeneration: Long,
        expected: T?,
        callbackObject: Any?,
    ): Boolean = candidateGeneration == generation && expected != null && expected === callbackObject
}
