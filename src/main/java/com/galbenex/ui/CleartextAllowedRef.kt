package com.galbenex.ui

/** Function reference to [cleartextAllowed]. */
val cleartextAllowedRef: (String) -> Boolean = ::cleartextAllowed
