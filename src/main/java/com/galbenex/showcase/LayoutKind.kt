package com.galbenex.showcase

/** The four presentation layouts. */
enum class LayoutKind { LIST, CARDS, HERO, GALLERY }
