package com.galbenex.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Collects the panel's device facts on the IO dispatcher. */
suspend fun loadDeviceFacts(context: Context): DeviceFacts =
    withContext(Dispatchers.IO) { collectFacts(context) }
