/*
 * Advertises this provider on the LAN over DNS-SD, with its config packed into TXT attributes. It
 * also discovers other services of the same type and resolves each one into a DiscoveredProvider,
 * published as a map keyed by NSD service name. A third part runs a local-only hotspot and reports
 * its credentials or an error through two more StateFlows. Each start method first calls its
 * matching stop, and the stop methods clear the held listener or reservation, so at most one of
 * each is kept. The registration callback records this device's own service name so discovery can
 * skip it, and resolve retries check the discovery listener so they end once discovery stops.
 */
package com.example.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.model.DiscoveredProvider
import com.example.model.ProviderConfig
import com.example.model.ServiceDeskCodec
import com.example.model.SkillLevel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wraps [NsdManager] for registering and discovering queue hosts on the LAN,
 * plus [android.net.wifi.WifiManager.startLocalOnlyHotspot] for a local-only hotspot.
 */
class NsdHelper(context: Context) {

    /**
     * System services are looked up through the application context, so the helper keeps no
     * reference to the context it was given.
     */
    private val appContext = context.applicationContext
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Every change copies the current map, edits the copy and assigns it back, so collectors
     * always receive a new map. A StateFlow does not emit a value equal to the current one.
     */
    private val _discoveredProviders = MutableStateFlow<Map<String, DiscoveredProvider>>(emptyMap())
    val discoveredProviders: StateFlow<Map<String, DiscoveredProvider>> = _discoveredProviders.asStateFlow()

    /**
     * Non-null only while a hotspot reservation is live; onStopped and stopLocalHotspot reset it
     * to null.
     */
    private val _hotspotState = MutableStateFlow<LocalHotspotInfo?>(null)
    val hotspotState: StateFlow<LocalHotspotInfo?> = _hotspotState.asStateFlow()

    /**
     * Cleared at the start of each startLocalHotspot call. It is set on platforms below 8.0, in
     * onFailed, and when starting the hotspot throws.
     */
    private val _hotspotError = MutableStateFlow<String?>(null)
    val hotspotError: StateFlow<String?> = _hotspotError.asStateFlow()

    /**
     * Kept so that a restart or stopLocalHotspot can close the running reservation.
     */
    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null

    data class LocalHotspotInfo(
        val ssid: String,
        val passphrase: String
    )

    /**
     * Holds the name the framework reports in onServiceRegistered, not the requested one, so
     * onServiceFound can filter out this device's own advertisement.
     */
    private var registeredServiceName: String? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * Non-null only between startDiscovery and stopDiscovery; a delayed resolve retry gives up
     * when this is null.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Register this provider on the local network, advertising its config as TXT attributes.
     */
    fun registerService(config: ProviderConfig, port: Int, waitingCount: Int) {
        // Any earlier registration is withdrawn first. A port of zero or below therefore just
        // stops advertising and registers nothing.
        unregisterService()
        if (port <= 0) return
        // For example, joinCode "123456" and shortTag "#A1" give "AramSaf-123456-#A1".
        val uniqueNsdName = "AramSaf-${config.joinCode}-${config.shortTag}"
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = uniqueNsdName
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("hostUuid", config.hostUuid)
            setAttribute("joinCode", config.joinCode)
            setAttribute("shortTag", config.shortTag)
            // Free-text fields are cut to 40, 25 and 30 characters to keep each TXT entry short,
            // since a DNS TXT string holds at most 255 bytes.
            setAttribute("serviceName", config.serviceName.take(40))
            setAttribute("category", config.category.take(25))
            setAttribute("locationTag", config.locationTag.take(30))
            // The enum name and the stringified numbers and booleans are parsed back in
            // onServiceResolved by SkillLevel.fromRaw, toIntOrNull and toBoolean.
            setAttribute("skillLevel", config.skillLevel.name)
            setAttribute("avgServiceMinutes", config.avgServiceMinutes.toString())
            setAttribute("waitingCount", waitingCount.toString())
            setAttribute("accepting", config.acceptingTickets.toString())
            setAttribute("multiDesk", config.multiDeskEnabled.toString())
            val compactDesks = ServiceDeskCodec.toCompactNsd(config.desks)
            // A blank desk string is left out. The resolver then falls back to "" and passes that
            // to fromCompactNsd.
            if (compactDesks.isNotBlank()) setAttribute("desksCompact", compactDesks)
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                registeredServiceName = info.serviceName
                Log.i(TAG, "NSD registered: ${info.serviceName}")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD registration failed: $errorCode")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                registeredServiceName = null
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD unregistration failed: $errorCode")
            }
        }
        // The listener is stored before registering, so unregisterService can cancel it even if no
        // callback has arrived yet.
        registrationListener = listener
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register NSD service: ${e.message}")
        }
    }

    /**
     * Makes no NsdManager call when no listener is held. Exceptions from unregistering are
     * ignored, so the fields are cleared either way.
     */
    fun unregisterService() {
        registrationListener?.let {
            try {
                nsdManager.unregisterService(it)
            } catch (_: Exception) {
            }
        }
        registrationListener = null
        registeredServiceName = null
    }

    fun startDiscovery() {
        // Stops any running discovery so that only one discovery listener is active.
        stopDiscovery()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                Log.d(TAG, "NSD discovery started: $regType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Only services whose reported type equals SERVICE_TYPE exactly are resolved, and
                // this device's own registered name is skipped.
                if (service.serviceType != SERVICE_TYPE) return
                if (service.serviceName == registeredServiceName) return
                try {
                    // Each resolve gets its own new listener from createResolveListener.
                    nsdManager.resolveService(service, createResolveListener())
                } catch (e: Exception) {
                    Log.w(TAG, "Resolve trigger error: ${e.message}")
                }
            }

            // Removes the entry by the same service-name key used in onServiceResolved. An unknown
            // name leaves the map equal to before, so nothing is emitted.
            override fun onServiceLost(service: NsdServiceInfo) {
                val current = _discoveredProviders.value.toMutableMap()
                current.remove(service.serviceName)
                _discoveredProviders.value = current
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "NSD discovery stopped")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Start discovery failed: $errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Stop discovery failed: $errorCode")
            }
        }
        discoveryListener = listener
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            Log.w(TAG, "discoverServices failed: ${e.message}")
        }
    }

    fun stopDiscovery() {
        discoveryListener?.let {
            try {
                nsdManager.stopServiceDiscovery(it)
            } catch (_: Exception) {
            }
        }
        discoveryListener = null
    }

    private fun createResolveListener(): NsdManager.ResolveListener {
        return object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD resolve failed: $errorCode")
                // Older platforms resolve one service at a time: try again once the running
                // resolve has had time to finish, while discovery is still on.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (discoveryListener == null) return@postDelayed
                        try {
                            nsdManager.resolveService(serviceInfo, createResolveListener())
                        } catch (e: Exception) {
                            Log.w(TAG, "Resolve trigger error: ${e.message}")
                        }
                    }, RESOLVE_RETRY_DELAY_MS)
                }
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val attrs = serviceInfo.attributes
                // A service with no resolved host address is dropped without adding an entry.
                val host = serviceInfo.host?.hostAddress ?: return
                val port = serviceInfo.port

                // Reads a TXT attribute as UTF-8, or the fallback when it is absent
                fun attr(key: String, fallback: String = ""): String =
                    attrs[key]?.toString(Charsets.UTF_8) ?: fallback

                // Missing attributes fall back to defaults. A number that fails to parse also
                // falls back: avgServiceMinutes "abc" gives 5, and an unparsable waitingCount
                // gives 0. A missing accepting value becomes "true", which gives true, while any
                // text other than a case-insensitive "true" gives false.
                val provider = DiscoveredProvider(
                    attr("hostUuid", serviceInfo.serviceName),
                    attr("joinCode", "000000"),
                    attr("shortTag", "#LOC"),
                    attr("serviceName", serviceInfo.serviceName),
                    attr("category", "General"),
                    attr("locationTag", "Local Zone"),
                    SkillLevel.fromRaw(attr("skillLevel", "STANDARD")),
                    attr("avgServiceMinutes", "5").toIntOrNull() ?: 5,
                    attr("waitingCount", "0").toIntOrNull() ?: 0,
                    attr("accepting", "true").toBoolean(),
                    host,
                    port,
                    attr("multiDesk", "false").toBoolean(),
                    ServiceDeskCodec.fromCompactNsd(attr("desksCompact", "")),
                    false
                )
                // Resolving the same service name again overwrites its earlier entry.
                val current = _discoveredProviders.value.toMutableMap()
                current[serviceInfo.serviceName] = provider
                _discoveredProviders.value = current
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocalHotspot() {
        _hotspotError.value = null
        // Below Android 8.0 this only sets an error and returns, leaving any existing reservation
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            _hotspotError.value = "LocalOnlyHotspot requires Android 8.0+; please enable Hotspot manually."
            return
        }
        try {
            // Closes the previous reservation before asking for a new one.
            hotspotReservation?.close()
            wifiManager.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    hotspotReservation = reservation
                    // From Android 11 the SSID and passphrase come from softApConfiguration;
                    // earlier versions read the deprecated wifiConfiguration. A missing SSID
                    // becomes "AramSaf-Hotspot" and a missing passphrase becomes an empty string.
                    val softApConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        reservation.softApConfiguration
                    } else {
                        null
                    }
                    val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        softApConfig?.ssid ?: "AramSaf-Hotspot"
                    } else {
                        @Suppress("DEPRECATION")
                        reservation.wifiConfiguration?.SSID ?: "AramSaf-Hotspot"
                    }
                    val passphrase = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        softApConfig?.passphrase.orEmpty()
                    } else {
                        @Suppress("DEPRECATION")
                        reservation.wifiConfiguration?.preSharedKey.orEmpty()
                    }
                    _hotspotState.value = LocalHotspotInfo(ssid, passphrase)
                }

                override fun onStopped() {
                    hotspotReservation = null
                    _hotspotState.value = null
                }

                // Sets only the error message; hotspotState keeps whatever value it had.
                override fun onFailed(reason: Int) {
                    _hotspotError.value =
                        "Hotspot unavailable (code $reason). You can turn on Personal Hotspot in device settings."
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            // Covers exceptions thrown synchronously by startLocalOnlyHotspot, such as a
            // SecurityException when a permission is missing. If the exception has no message, a
            // fixed text is used instead.
            _hotspotError.value = e.localizedMessage ?: "Hotspot permission required"
        }
    }

    /**
     * The state is cleared right away rather than waiting for onStopped.
     */
    fun stopLocalHotspot() {
        try {
            hotspotReservation?.close()
        } catch (_: Exception) {
        }
        hotspotReservation = null
        _hotspotState.value = null
    }

    /**
     * Withdraws the advertisement, stops discovery and closes the hotspot. Each of the three calls
     * swallows its own framework exceptions.
     */
    fun tearDown() {
        unregisterService()
        stopDiscovery()
        stopLocalHotspot()
    }

    companion object {
        /**
         * The same service type is used both to register and to discover.
         */
        const val SERVICE_TYPE = "_nobat._tcp."
        private const val TAG = "NsdHelper"
        /**
         * Wait in milliseconds before retrying a resolve that failed with FAILURE_ALREADY_ACTIVE.
         */
        private const val RESOLVE_RETRY_DELAY_MS = 300L
    }
}
