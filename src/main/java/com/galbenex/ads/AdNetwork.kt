/*
 * Declares an empty singleton object with no members or state.
 */
package com.galbenex.ads

object AdNetwork
