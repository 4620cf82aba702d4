/*
 * Discards each Unit, so collecting runs only for upstream side effects.
 */
package com.valrera.looklog.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** 空 Flow 收集器，不处理收到的值。 */
object DisplaySettingsNoopCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { }
}
