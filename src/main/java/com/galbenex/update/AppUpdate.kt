/*
 * Declares an empty singleton object with no members.
 */
package com.galbenex.update

object AppUpdate
