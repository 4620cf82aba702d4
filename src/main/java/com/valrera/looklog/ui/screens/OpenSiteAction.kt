/*
 * Builds a callback that opens a fixed web address in a viewing activity, then runs onDismiss.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

fun openSiteAction(context: Context, onDismiss: () -> Unit): () -> Unit = {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://product.example"))
    context.startActivity(intent)
    onDismiss()
}
