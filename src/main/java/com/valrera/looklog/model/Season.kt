/*
 * Lists the four seasons plus ALL_SEASON, which the companion's allSeason also names.
 */
package com.valrera.looklog.model

enum class Season {
    SPRING, SUMMER, AUTUMN, WINTER, ALL_SEASON;

    companion object {
        val allSeason = ALL_SEASON
    }
}
