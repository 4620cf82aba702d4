/*
 * Gives the two directions, UP and DOWN, for moving a layer in stacking order.
 */
package com.valrera.looklog.ui.screens

// 层级调整方向
enum class LayerDirection {
    UP, DOWN
}
