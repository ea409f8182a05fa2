package com.galbenex.adapters

/**
 * Sensor adapters are registered here and looked up by their adapter id.
 * Built-in: `canonical` (the normalized format), `generic-json` (the user's own field mapping),
 * `shelly-gen2` (Gen 2 RPC). Adding another one is a single entry in `listOf(...)` here.
 */
object AdapterRegistry {

    /**
     * associateBy keeps the last decoder for a duplicate id, so ids must stay unique or an earlier
     * adapter is silently hidden.
     */
    private val decoders: Map<String, SourceDecoder> =
        listOf(CanonicalDecoder, GenericJsonDecoder, ShellyGen2Decoder).associateBy { it.id }

    /** `null` means that such an adapter is not there. */
    fun decoder(adapterId: String): SourceDecoder? = decoders[adapterId]

    /**
     * Read-only view of the registry keys, i.e. every adapter id that decoder() resolves.
     */
    val ids: Set<String> get() = decoders.keys
}
