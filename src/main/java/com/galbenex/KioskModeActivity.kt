package com.galbenex

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.galbenex.location.LocationReporter
import com.galbenex.ui.ConfigViewModel
import com.galbenex.ui.DesignCanvasHost
import com.galbenex.ui.VenueApp

/**
 * The launcher activity: shows [VenueApp] with the screen kept on, attaches the one-shot location
 * report, and wakes the sync loop when a network comes up. With [BuildConfig.KIOSK_LOCK] it also
 * pins itself (lock task mode), so the venue's guests cannot leave the app.
 */
class KioskModeActivity : ComponentActivity() {
    private val viewModel: ConfigViewModel by viewModels()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { DesignCanvasHost { VenueApp(viewModel) } }
        LocationReporter.attach(this)
        // Read here, on the main thread; the callback runs on the connectivity thread.
        val vm = viewModel
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = vm.onNetworkAvailable()
        }.also { getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(it) }
    }

    override fun onResume() {
        super.onResume()
        // Without device-owner rights the system asks the user to confirm the pinning.
        if (BuildConfig.KIOSK_LOCK) runCatching { startLockTask() }
    }

    override fun onDestroy() {
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        super.onDestroy()
    }
}
