package com.galbenex.model

/** Jeden den předpovědi ve dvou stanicích. */
data class MountainDay(
    val date: String,
    val code: Int? = null,              // kód počasí
    val minC: Double? = null,           // min u paty lanovky
    val maxC: Double? = null,           // max u paty lanovky
    val topMinC: Double? = null,        // min u stanice vyšší
    val topMaxC: Double? = null,        // max u stanice vyšší
    val topSnowCm: Int? = null,         // výška sněhu u vyšší stanice
    val snowCm: Int? = null,            // výška sněhu u paty
    val topGustKmh: Double? = null,     // nárazy větru u vyšší stanice
)
