/*
 * Reports whether an export succeeded, with an optional error message defaulting to null.
 */
package com.valrera.looklog.ui.screens

internal data class ExportResult(
    val success: Boolean,
    val errorMessage: String? = null
)
