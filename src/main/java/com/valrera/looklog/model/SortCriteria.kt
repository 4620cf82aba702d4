/*
 * Sort key choices: NONE alongside four attributes such as price and wear count.
 */
package com.valrera.looklog.model

enum class SortCriteria {
    NONE,
    PURCHASE_DATE,
    COST_PER_WEAR,
    PRICE,
    WEAR_COUNT
}
