/*
 * A base for VpnService subclasses that turns START, STOP and QUERY intents into tunnel work run
 * on one worker thread, so these steps never overlap. START reads its extras into fields that
 * subclasses read, and resolves personal server ids to configs from PersonalProfilesStore. It then
 * either switches a running tunnel in place or tears down and calls the subclass's onStart, then
 * reports status through VpnController. The volatile stopRequested lets a stop posted from the
 * main thread cancel a start already running. teardown unregisters network watching, runs the
 * subclass hook and closes the tun descriptor.
 */
package com.dravefen.connect.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.dravefen.connect.R
import com.dravefen.connect.personal.PersonalProfilesStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Общая часть двух VPN-служб: команды START/STOP/QUERY от [VpnController], уведомление
 * переднего плана, фабрика Builder, рабочий поток, слежение за сетью и широковещательный статус.
 */
abstract class BaseTunnelService : VpnService() {
    /**
     * Used as the foreground notification's content text on each START.
     */
    abstract val notificationText: String

    /** Brings the channel up; a throw becomes [VpnController.lastError] and stops the service. */
    abstract fun onStart(configs: List<String>, newBuilder: () -> VpnService.Builder)

    /**
     * Called from teardown inside runCatching, so a throw here does not keep the tun descriptor
     * open.
     */
    open fun onTeardown() {}

    /**
     * Invoked from the connectivity callback thread, not the worker, so implementations must not
     * assume worker ordering.
     */
    open fun onNetworkChanged(network: Network) {}

    /** Moves a running tunnel onto new configs without rebuilding it; false asks for a rebuild. */
    open fun switchInPlace(configs: List<String>): Boolean = false

    /**
     * Built on each access from the runtime class, e.g. a subclass named WgService logs as
     * "GFI-WgService".
     */
    protected val tag: String get() = "GFI-" + javaClass.simpleName

    /**
     * This field and the ones below are written only by start on the worker. Subclasses read them,
     * and the private setters keep them read-only outside.
     */
    var sollaliaKey: String? = null
        private set
    var policyJson: String? = null
        private set
    var personalConnection = false
        private set
    var personalAutoEnabled = false
        private set
    var personalProfileIds: List<String> = emptyList()
        private set
    var directEntries: List<String> = emptyList()
        private set
    var directNetworks: List<String> = emptyList()
        private set
    /**
     * Set only from the START extra. corporateKnown also consults the stored session flag.
     */
    private var corporate = false

    /**
     * Written on the main thread (stop, revoke, destroy, start) and read on the worker, hence
     * volatile.
     */
    @Volatile
    var stopRequested = false

    /**
     * Set by subclasses. teardown closes it and nulls it, so it is null whenever the tunnel is
     * down.
     */
    var tunInterface: ParcelFileDescriptor? = null

    /** The channel came up and has not been torn down since. */
    @Volatile
    private var up = false

    /**
     * A single thread serialises every tunnel step in queue order. It is shut down in onDestroy.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Non-null means a callback is registered. This guards against registering twice and tells
     * teardown what to unregister.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or unknown action does nothing but still returns START_NOT_STICKY.
        when (intent?.action) {
            "com.dravefen.connect.START" -> start(intent)
            "com.dravefen.connect.STOP" -> {
                // Set before queueing, so a start already on the worker sees it once onStart
                // returns and skips marking itself up.
                stopRequested = true
                runOnWorker {
                    teardown()
                    VpnController.broadcast(this, false)
                    stopSelf()
                }
            }
            "com.dravefen.connect.QUERY" -> runOnWorker {
                VpnController.broadcast(this, up)
                // The service stops itself when asked about a down tunnel, so a status query alone
                // does not leave it running.
                if (!up) stopSelf()
            }
        }
        // The system will not restart the service on its own after killing it.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // Called immediately on the main thread, before any worker work, so the service is in the
        // foreground right after the start command.
        startForeground(NOTIFICATION_ID, notification())
        // Clears any earlier stop so it cannot cancel this new start.
        stopRequested = false
        // A null list means a non-personal connection using the sent configs. An empty list still
        // counts as personal and then fails the check below.
        val ids = intent.getStringArrayListExtra("personalIds")
        val sent = intent.getStringArrayListExtra("configs").orEmpty()
        runOnWorker {
            try {
                sollaliaKey = intent.getStringExtra("sollaliaKey")
                policyJson = intent.getStringExtra("policy")
                corporate = intent.getBooleanExtra("corporate", false)
                personalConnection = ids != null
                personalAutoEnabled = intent.getBooleanExtra("personalAuto", false)
                directEntries = intent.getStringArrayListExtra("directEntries").orEmpty()
                directNetworks = intent.getStringArrayListExtra("directNetworks").orEmpty()
                // VpnController sends personal servers as ids; their configs come from the store
                // in the same order.
                val configs = if (ids == null) sent else {
                    val byId = PersonalProfilesStore(this).load().associateBy { it.id }
                    // Unknown ids are dropped and order follows the request: ids [a, b, c] with
                    // only a and c stored give configs for a then c.
                    val found = ids.mapNotNull { byId[it] }
                    // Throws IllegalStateException, which the catch below turns into lastError
                    // with this message.
                    check(found.isNotEmpty()) { "Свои серверы не найдены — проверьте список" }
                    personalProfileIds = found.map { it.id }
                    found.map { it.toXrayConfig() }
                }
                // Only tried when already up. If switchInPlace returns false, the code falls
                // through to a full rebuild.
                if (up && switchInPlace(configs)) {
                    VpnController.broadcast(this, true)
                    return@runOnWorker
                }
                // Releases the old tunnel, callback and descriptor before onStart builds a new
                // one.
                teardown()
                onStart(configs, ::newBuilder)
                // A stop arrived during onStart: up stays false and the stop block queued behind
                // this one tears the tunnel down.
                if (stopRequested) return@runOnWorker
                up = true
                VpnController.reportProgress(this)
                VpnController.broadcast(this, true)
            } catch (e: Exception) {
                Log.e(tag, "канал не поднялся: ${e.message}")
                // A stop asked for meanwhile ends the start without an error for the user.
                if (!stopRequested) VpnController.lastError = e.message ?: "Не удалось запустить подключение"
                // Failure cleanup mirrors stop: teardown, progress report, a "down" broadcast and
                // stopping the service.
                teardown()
                VpnController.reportProgress(this)
                VpnController.broadcast(this, false)
                stopSelf()
            }
        }
    }

    private fun newBuilder(): VpnService.Builder {
        val builder = Builder().setSession(getString(R.string.app_name))
        // setMetered exists only from API 29 (Q). Below that the builder keeps the system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        return builder
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so this runs on every start without a
        // check.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(notificationText)
            .setOngoing(true)
            .build()
    }

    fun runOnWorker(block: () -> Unit) {
        // After shutdown, blocks are dropped silently rather than rejected with an exception.
        if (!worker.isShutdown) worker.execute(block)
    }

    /** Calls [onNetworkChanged] whenever another default network takes over. */
    fun watchNetworkChanges() {
        // A second call while watching is a no-op.
        if (networkCallback != null) return
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = null

            override fun onAvailable(network: Network) {
                val previous = current
                current = network
                // The first onAvailable only records the network. Example: Wi-Fi then mobile calls
                // onNetworkChanged(mobile), while Wi-Fi reported again does not.
                if (previous != null && previous != network) onNetworkChanged(network)
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    /** A company account: sent with START, or recorded in the session by the app. */
    fun corporateKnown(): Boolean = corporate ||
        getSharedPreferences("gfi.session", MODE_PRIVATE).getBoolean("session.corporateMarker", false)

    private fun teardown() {
        up = false
        // Wrapped because unregistering can throw, and the steps after it must still run.
        networkCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        networkCallback = null
        // A failing subclass teardown must not stop the descriptor from being closed.
        runCatching { onTeardown() }
        runCatching { tunInterface?.close() }
        tunInterface = null
    }

    /** Another VPN took over or the user revoked consent: the drop is the system's, not a failure. */
    override fun onRevoke() {
        // Lets VpnController treat this drop as a system one, as the doc comment describes.
        VpnController.stoppedBySystem = true
        stopRequested = true
        runOnWorker {
            teardown()
            VpnController.broadcast(this, false)
            stopSelf()
        }
    }

    override fun onDestroy() {
        stopRequested = true
        runOnWorker {
            // A service that stops itself while up (its bridge gave up) still reports the drop.
            val wasUp = up
            teardown()
            if (wasUp) VpnController.broadcast(this, false)
        }
        // Shutdown still runs tasks already queued, including the teardown above, but rejects any
        // new ones through runOnWorker.
        worker.shutdown()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "gfi.tunnel"
        const val NOTIFICATION_ID = 1
    }
}
