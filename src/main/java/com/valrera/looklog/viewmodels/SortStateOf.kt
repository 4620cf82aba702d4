/*
 * Top-level shortcut that creates a ClosetViewModel.SortState from criteria and order.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder

fun sortStateOf(criteria: SortCriteria, order: SortOrder) = ClosetViewModel.SortState(criteria, order)
