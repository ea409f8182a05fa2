/*
 * Serializable paging settings; itemsPerPage may be null, and pageSeconds falls back to 8 when
 * absent.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ShowcasePagination(
    val itemsPerPage: Int? = null,
    val pageSeconds: Int = 8
)
