/*
 * Declares an internal function that takes no arguments and has an empty body.
 */
package com.valrera.looklog.ui.screens

internal fun fittingRoomNoOpFirst() { }
