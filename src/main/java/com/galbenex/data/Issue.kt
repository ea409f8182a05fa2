package com.galbenex.data

/** One structured problem detail — a stable code plus short parameters. */
data class Issue(val code: IssueCode, val subject: String = "", val detail: String = "")
