package com.elvarex.cloudstream3

import android.content.Context
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.elvarex.cloudstream3.ui.APIRepository
import com.elvarex.cloudstream3.ui.home.DetailPrefetch
import com.mibetro.ads.MibeTroAds
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Each test runs as a fresh install of the app, with the server stand-in answering its https calls. */
abstract class AppTest {
    val app: WaveStreamApp get() = RuntimeEnvironment.getApplication() as WaveStreamApp
    val server: StandInServer get() = standIn

    @Before
    fun startStandIn() {
        standIn.clear()
        // Robolectric gives each test a new window manager; a process keeps one for its life.
        set(field(PluginPopupGuard::class.java, "global\$delegate")!!, "_value", android.view.WindowManagerGlobal.getInstance())
    }

    @After
    fun forgetProcess() = resetProcess()

    /** Stores [json] as the config the app already holds, read as a new process would. */
    fun storeConfig(json: String) {
        app.getSharedPreferences("wavestream_remote", Context.MODE_PRIVATE).edit().putString("payload", json).commit()
        resetProcess()
    }

    /** The app's next start: a new process runs the Application's onCreate again. */
    fun restart() {
        resetProcess()
        app.onCreate()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun until(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    companion object {
        private val standIn: StandInServer by lazy { StandInServer.start() }

        private fun set(owner: Any, field: String, value: Any?) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        }

        private fun field(owner: Class<*>, name: String): Any? =
            owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

        private fun setStatic(owner: Class<*>, field: String, value: Any?) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }

        /** What Kotlin objects hold lives as long as the process; a test's process ends with it. */
        fun resetProcess() {
            set(RemoteConfig, "cached", null)
            set(WaveStyle, "decided", null)
            set(WaveAds, "adOpenAt", 0L)
            set(WaveAds, "playerOpenedAt", 0L)
            set(MibeTroBridge, "started", false)
            set(MibeTroBridge, "breakId", "")
            listOf("interstitial", "placement", "pending", "closer").forEach { set(MibeTroAds, it, null) }
            set(MibeTroAds, "fetching", false)
            set(WaveUpdater, "downloading", false)
            set(WaveUpdater, "dialogRef", null)
            set(RemoteUi, "block", null)
            APIHolder.allProviders.clear()
            (field(APIRepository::class.java, "cache") as MutableMap<*, *>).clear()
            (field(DetailPrefetch::class.java, "inFlight") as MutableSet<*>).clear()
            APIHolder.setBlockedNames(emptySet())
            runCatching { WorkManagerImpl.getInstance()?.workDatabase?.close() }
            setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
            setStatic(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        }
    }
}
