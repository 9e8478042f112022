/*
 * Sorts DictionaryItem values ascending by their order field, via compareValues.
 */
package pl.soltevia.ui

import pl.soltevia.domain.DictionaryItem

class DictionaryItemOrderComparator1<T> : Comparator<T> {
    /**
     * Arguments that are not DictionaryItem throw ClassCastException.
     */
    override fun compare(
        a: T,
        b: T,
    ) = compareValues(
        (a as DictionaryItem).order,
        (b as DictionaryItem).order,
    )
}
