/*
 * Orders name/value pairs by name alone; values never affect the ordering.
 */
package com.example.ui.state

internal object AnalyticsNameOrder : Comparator<Pair<String, Any?>> {
    override fun compare(a: Pair<String, Any?>, b: Pair<String, Any?>): Int = compareValues(a.first, b.first)
}
