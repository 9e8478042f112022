/*
 * Compares DictionaryItem values ascending by order, using the standard compareValues.
 */
package pl.soltevia.ui

import pl.soltevia.domain.DictionaryItem

class DictionaryItemOrderComparator2<T> : Comparator<T> {
    /**
     * Casting each argument fails with ClassCastException for non-DictionaryItem types.
     */
    override fun compare(
        a: T,
        b: T,
    ) = compareValues(
        (a as DictionaryItem).order,
        (b as DictionaryItem).order,
    )
}
