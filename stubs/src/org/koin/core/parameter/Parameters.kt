// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.core.parameter

/** The values handed to a definition; destructured as { (a: A, b: B) -> ... }. */
class ParameterList(vararg val values: Any?) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(i: Int): T =
        if (i < values.size) values[i] as T
        else throw IllegalStateException("Definition wants parameter #$i but was given ${values.size}; pass it with inject { parametersOf(...) }")

    operator fun <T> component1(): T = get(0)
    operator fun <T> component2(): T = get(1)
    operator fun <T> component3(): T = get(2)
    operator fun <T> component4(): T = get(3)
    operator fun <T> component5(): T = get(4)
}

typealias ParameterDefinition = () -> ParameterList

/** Koin 2's name for the same thing. */
typealias ParametersDefinition = ParameterDefinition

fun parametersOf(vararg values: Any?): ParameterList = ParameterList(*values)

fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }
