/*
 * Declares an internal function with no parameters whose body is empty.
 */
package com.valrera.looklog.ui.screens

internal fun fittingRoomNoOpSecond() { }
