package com.galbenex.ui

import com.galbenex.data.SecretsStore
import com.galbenex.data.SourceSecret

/** The stored source secrets, or none when they can't be loaded. */
fun loadSecrets(store: SecretsStore): Map<String, SourceSecret> =
    runCatching { store.load() }.getOrDefault(emptyMap())
