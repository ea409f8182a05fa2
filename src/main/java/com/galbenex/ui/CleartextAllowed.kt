package com.galbenex.ui

import android.security.NetworkSecurityPolicy

/** Whether the platform's network security policy (res/xml/network_security_config) lets plain HTTP reach [host]. */
fun cleartextAllowed(host: String): Boolean =
    NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host)
