/*
 * Lists the screen kinds that can be serialized.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ScreenType {
    /**
     * SerialName makes each constant encode and decode as its lowercase string, so SHOWCASE is
     * read and written as "showcase".
     */
    @SerialName("ad") AD,
    @SerialName("showcase") SHOWCASE,
    @SerialName("spa") SPA,
    @SerialName("info") INFO,
    @SerialName("widgets") WIDGETS,
}
