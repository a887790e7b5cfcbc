/*
 * Starts the root activity under Robolectric and checks the first screen. The container must hold
 * a kiosk fragment, and the bottom menu must show four items with the first checked. The drawer
 * must list six items, compared by their resolved titles. The window is then drawn with native
 * graphics into a bitmap saved as PNG. Its visible texts are gathered by a recursive walk of the
 * view tree and printed with the title and drawer items.
 */
package com.evdarix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.TestSupport
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.kiosk.KSKioskFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, as the README's start command runs it: the launcher against the server stand-in,
 * a screenshot in target/ and the texts of the first screen printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : TestSupport() {

    @Test
    fun startShowsTheHomeWithBothMenus() {
        val activity = Robolectric.buildActivity(KSRootActivity::class.java).setup().get()
        // The home fragment can be added after setup() returns, so the main looper is run until
        // the container holds one, or the wait fails after five seconds.
        awaitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) != null }

        val bottomMenu = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        val drawerMenu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // Expected titles are read from the same string resources, so the comparison holds in
        // whatever locale the test runs.
        assertEquals(titles(activity, R.string.home_menu_kiosk, R.string.home_menu_library, R.string.home_menu_feeds, R.string.home_menu_offers), titles(bottomMenu))
        assertEquals(titles(activity, R.string.home_menu_login, R.string.home_menu_about, R.string.home_menu_legal_notice,
            R.string.home_menu_terms_of_sale, R.string.home_menu_privacy_policy, R.string.home_menu_consent), titles(drawerMenu))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is KSKioskFragment)
        assertTrue(bottomMenu.getItem(0).isChecked)

        val screen = activity.window.decorView
        // The decor view was laid out by setup(); a zero width or height here would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The folder is created first, since opening the output stream fails when target/ is
        // missing.
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran d'accueil — titre : ${activity.title}")
        println("Textes affichés : " + texts(screen).joinToString(" | "))
        println("Menu du tiroir : " + titles(drawerMenu).joinToString(" | "))
    }

    private fun titles(activity: KSRootActivity, vararg ids: Int) = ids.map { activity.getString(it) }

    private fun titles(menu: Menu) = (0 until menu.size()).map { menu.getItem(it).title.toString() }

    /**
     * A hidden view drops its whole subtree. Buttons and other TextView subclasses count as texts,
     * and blank ones are dropped. Other leaf views give nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
