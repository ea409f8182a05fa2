package com.galbenex.ui

import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity

/** Method reference to the store's [SyncIdentity] lookup. */
fun identityOf(store: PrefsSyncStore): () -> SyncIdentity? = store::identity
