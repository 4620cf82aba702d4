/*
 * The two sort directions, smallest value first or largest value first.
 */
package com.valrera.looklog.model

enum class SortOrder {
    ASCENDING,
    DESCENDING
}
