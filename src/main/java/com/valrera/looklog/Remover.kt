/*
 * Background removal over any image type T, streaming results through a Flow.
 */
package com.valrera.looklog

import kotlinx.coroutines.flow.Flow

interface Remover<T> {
    fun clearBackground(image: T): Flow<T>

    fun getMaskedImage(input: T, mask: T): T
}
