package com.galbenex.data

import java.io.IOException

/** Thrown by [HttpFetcher.get] on a non-2xx response. */
class HttpStatusException(val code: Int, val body: String) : IOException("HTTP $code")
