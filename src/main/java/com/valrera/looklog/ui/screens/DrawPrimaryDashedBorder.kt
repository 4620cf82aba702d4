/*
 * Draw callback that outlines the whole draw area with a dashed rectangle in the given color at
 * 80% opacity.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private class DrawPrimaryDashedBorder(
    private val primaryColor: Color
) : Function1<DrawScope, Unit> {

    override operator fun invoke(drawScope: DrawScope) {
        // Uses the draw scope's density so the stroke stays 2dp thick on any screen.
        val strokeWidth = with(drawScope) { 2.dp.toPx() }
        // The intervals are in pixels: 15 drawn, then a 10 gap, starting at phase 0.
        val dashPathEffect = PathEffect.dashPathEffect(floatArrayOf(15.0f, 10.0f), 0.0f)
        drawScope.drawRect(
            color = primaryColor.copy(alpha = 0.8f),
            style = Stroke(width = strokeWidth, pathEffect = dashPathEffect)
        )
    }
}
