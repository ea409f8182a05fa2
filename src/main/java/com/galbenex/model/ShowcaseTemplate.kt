package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The showcase layout templates. Each entry is serialized under its kebab-case name.
 */
@Serializable
enum class ShowcaseTemplate {
    /**
     * Values are written and read by these serial names, so renaming one breaks decoding of
     * existing data.
     */
    @SerialName("price-list") PRICE_LIST,

    @SerialName("menu") MENU,

    @SerialName("special") SPECIAL,

    @SerialName("events") EVENTS,

    @SerialName("hours-services") HOURS_SERVICES,

    @SerialName("packages") PACKAGES,

    @SerialName("notice") NOTICE,

    @SerialName("promo-qr") PROMO_QR,

    @SerialName("gallery") GALLERY,
}
