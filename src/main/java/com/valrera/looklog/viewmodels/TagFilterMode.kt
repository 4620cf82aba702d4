/*
 * ANY keeps items that have any selected tag; ALL requires every selected tag.
 */
package com.valrera.looklog.viewmodels

enum class TagFilterMode { ANY, ALL }
