package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Only path is required. A missing scale decodes as 1.0 and a missing unit as null.
 */
@Serializable
data class MetricMapping(
    /** Path to the source value */
    val path: String,
    /** Scale factor for the value */
    val scale: Double = 1.0,
    /** Optional unit of the value */
    val unit: String? = null
)
