/*
 * Robolectric checks for screen pieces. Generated bindings must inflate their layouts, and
 * CoachMarkTour must run to completion and keep its step count right when a step waits for an
 * off-screen target. WaveStyle must colour the bottom navigation, the updater services must enter
 * the foreground, and PluginPopupGuard must remove fragments and windows from classes the app's
 * loader doesn't own. The last test builds such a class at run time by renaming PluginPopups
 * inside its class bytes and defining it in a child loader.
 */
package com.elvarex.cloudstream3

import android.app.Activity
import android.app.Service
import android.app.Notification
import android.content.pm.ServiceInfo
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.elvarex.cloudstream3.WaveUpdaterApiHelper.startDownloadQueueForeground
import com.elvarex.cloudstream3.WaveUpdaterApiHelper.startPackageInstallerForeground
import com.elvarex.cloudstream3.databinding.ActivityAdlockBinding
import com.elvarex.cloudstream3.databinding.ActivityCheerBinding
import com.elvarex.cloudstream3.databinding.CastItemBinding
import com.elvarex.cloudstream3.databinding.FragmentExtensionsBinding
import com.elvarex.cloudstream3.databinding.FragmentHomeBinding
import com.elvarex.cloudstream3.databinding.FragmentHomeHeadBinding
import com.elvarex.cloudstream3.services.DownloadQueueService
import com.elvarex.cloudstream3.services.PackageInstallerService
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import com.elvarex.cloudstream3.ui.onboarding.CoachMarkTour
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest : AppTest() {

    @Test
    fun everyBindingFindsItsViews() {
        val inflater = LayoutInflater.from(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        assertEquals(View.GONE, ActivityAdlockBinding.inflate(inflater).panelTv.visibility)
        assertNotNull(ActivityCheerBinding.inflate(inflater).cheerIconWrap)
        assertNotNull(CastItemBinding.inflate(inflater).voiceActorImageHolder)
        assertNotNull(FragmentExtensionsBinding.inflate(inflater).addRepoButton)
        assertNotNull(FragmentHomeBinding.inflate(inflater).homeLoadingShimmer)
        assertNotNull(FragmentHomeHeadBinding.inflate(inflater).homeSearch)
    }

    @Test
    fun theCoachMarkTourWalksItsStepsAndEndsCompleted() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A two-step tour: the first step points at a target view, the second at none. Skip shows,
        // Next moves on, and Done ends the tour with true passed to the callback.
        val target = TextView(activity).apply { text = "Home" }
        activity.setContentView(FrameLayout(activity).apply { addView(target, FrameLayout.LayoutParams(200, 100)) })
        idle()
        var completed: Boolean? = null
        val tour = CoachMarkTour.start(activity, listOf(
            CoachMarkTour.Step({ target }, "Home", "Your rows"),
            CoachMarkTour.Step(null, "Search", "Find anything"),
        )) { completed = it }
        assertNotNull(tour)
        idle()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        fun button(text: String): View {
            val found = ArrayList<View>()
            content.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            // first() throws if the tour shows no such text.
            return found.first()
        }
        assertTrue(button("Skip").isShown)
        button("Next").performClick()
        idle()
        button("Done").performClick()
        idle()
        assertEquals(true, completed)
    }

    @Test
    fun aTapWhileAnOffScreenStepWaitsDoesNotBringThatStepBackLater() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val home = TextView(activity).apply { text = "Home" }
        // A translationY of 5000 puts the second target far off screen, so its step has to wait.
        val below = TextView(activity).apply { text = "Below"; translationY = 5000f }
        activity.setContentView(FrameLayout(activity).apply {
            addView(home, FrameLayout.LayoutParams(200, 100))
            addView(below, FrameLayout.LayoutParams(200, 100).apply { topMargin = 150 })
        })
        idle()
        CoachMarkTour.start(activity, listOf(
            CoachMarkTour.Step({ home }, "Home", "Your rows"),
            CoachMarkTour.Step({ below }, "Downloads", "Saved for later"),
            CoachMarkTour.Step(null, "Search", "Find anything"),
        ))
        idle()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        fun next() = ArrayList<View>().also { content.findViewsWithText(it, "Next", View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        next() // "Downloads" is off screen: its step waits for the scroll
        below.translationY = 0f // the scroll brings it in, and the user taps on before the wait ends
        next()
        next()
        // Two seconds give any delayed step time to come back. The label must still read 03 / 03,
        // so the waiting step was dropped when the user tapped on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val label = ArrayList<View>().also { content.findViewsWithText(it, "/ 03", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals("03 / 03", (label.single() as TextView).text)
    }

    @Test
    fun theNewStyleColoursTheNavigationBar() {
        // styleNav must always show labels and tint the checked icon white. The default theme name
        // must be Amoled.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val nav = BottomNavigationView(activity)
        WaveStyle.styleNav(nav)
        assertEquals(NavigationBarView.LABEL_VISIBILITY_LABELED, nav.labelVisibilityMode)
        assertEquals(android.graphics.Color.WHITE, nav.itemIconTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        assertEquals("Amoled", WaveStyle.defaultTheme(app))
    }

    @Test
    fun theUpdaterServicesRunInTheForeground() {
        val notification = NotificationCompat.Builder(app, "updates").setSmallIcon(R.drawable.ic_wavestream_monochrome).build()
        val queue = Robolectric.buildService(DownloadQueueService::class.java).create().get()
        queue.startDownloadQueueForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertEquals(1, shadowOf(queue).lastForegroundNotificationId)
        val installer = Robolectric.buildService(PackageInstallerService::class.java).create().get()
        installer.startPackageInstallerForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertEquals(2, shadowOf(installer).lastForegroundNotificationId)
    }

    /** [PluginPopups] under a name that only its own loader knows, as an extension's class would be. */
    private fun pluginClass(loader: ClassLoader): Class<*> {
        // Reads the compiled class from the parent loader and swaps the name in its bytes.
        // ISO_8859_1 maps each byte to one char and back, so the other bytes survive, and both
        // names have 12 characters, keeping every length the class file stores intact.
        val bytes = loader.getResourceAsStream("com/elvarex/cloudstream3/PluginPopups.class")!!.readBytes()
        val renamed = String(bytes, Charsets.ISO_8859_1).replace("PluginPopups", "PluginPopupX").toByteArray(Charsets.ISO_8859_1)
        // The child loader delegates everything else to the app's loader, but only it defines
        // PluginPopupX, so the app's loader can't load that class.
        return object : ClassLoader(loader) {
            fun define() = defineClass("com.elvarex.cloudstream3.PluginPopupX", renamed, 0, renamed.size)
        }.define()
    }

    @Test
    fun popupsAndFragmentsThatAnExtensionOpensAreClosed() {
        val main = Robolectric.buildActivity(AccountSelectActivity::class.java).setup().get()
        val plugin = pluginClass(main.classLoader)
        // The guard tells the renamed class from PluginPopups itself by whether the app's loader
        // owns it.
        assertTrue(PluginPopupGuard.isPluginClass(plugin.name, main.classLoader))
        assertFalse(PluginPopupGuard.isPluginClass(PluginPopups::class.java.name, main.classLoader))

        // The plugin's fragment is added, but after idling it is no longer attached.
        val fragment = plugin.getDeclaredConstructor().newInstance() as Fragment
        main.supportFragmentManager.beginTransaction().add(fragment, "ext").commitNow()
        idle()
        assertFalse(fragment.isAdded)

        // The plugin's popup loses its window parent, while the same popup from the app's own
        // class keeps its parent.
        val popup = plugin.getMethod("popup", Activity::class.java).invoke(fragment, main) as View
        idle()
        assertNull(popup.parent)
        val own = PluginPopups().popup(main)
        idle()
        assertNotNull(own.parent)
    }
}
