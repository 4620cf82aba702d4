/*
 * Ties each enum constant to a file name; U2NET uses u2net.ptl.
 */
package com.valrera.looklog.common

enum class ModelTypes(val fileName: String) {
    U2NET("u2net.ptl");
}
