/*
 * Starts the web activity with and without a URL extra. With one, it takes the TITLE extra as its
 * title and loads the URL in its web view. Without one, it is finishing right after setup.
 */
package com.evdarix.mlks

import android.content.Intent
import com.evdarix.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebActivityTest : TestSupport() {

    @Test
    fun showsTheUrlWithItsTitleAndClosesWithoutUrl() {
        val intent = Intent(app, WebActivity::class.java).putExtra(WebActivity.URL, "https://www.magazine.example/faq").putExtra(WebActivity.TITLE, "FAQ")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("FAQ", activity.title)
        // lastLoadedUrl is Robolectric's record of the last loadUrl call; no page is fetched.
        assertEquals("https://www.magazine.example/faq", shadowOf(activity.webView).lastLoadedUrl)

        val withoutUrl = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)).setup().get()
        assertTrue(withoutUrl.isFinishing)
    }
}
