package com.galbenex.ui

import com.galbenex.data.SourceHealthEvent
import com.galbenex.data.SourceHealthReporter

/** Hands a source health event to the reporter. */
fun reportHealth(reporter: SourceHealthReporter, event: SourceHealthEvent) =
    reporter.report(event)
