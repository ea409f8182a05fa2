package com.galbenex.radio

/**
 * The box's own loudness, reported in the heartbeat. OK = fine. QUIET = below the
 * quiet threshold. MUTED = muted or at zero volume.
 */
enum class BoxSound { OK, QUIET, MUTED }
