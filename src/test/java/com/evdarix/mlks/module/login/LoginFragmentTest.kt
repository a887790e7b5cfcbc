/*
 * Drives the login screen of the running app under Robolectric. Each test opens the root activity,
 * picks the drawer's Login entry, types credentials and taps buttons found by their label. It then
 * checks toasts, the stored KCMember records, the RSS_IS_LOGGED preference and the rows the screen
 * lays out. openLogin must come first, because tap, signIn and texts all read views of the
 * recycler it lays out. Swapping app.appConfiguration and calling openLogin again shows how the
 * configuration changes the rows.
 */
package com.evdarix.mlks.module.login

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evdarix.TestSupport
import com.evdarix.app.model.configuration.AppLegalConfiguration
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.Cryptography
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginFragmentTest : TestSupport() {

    /**
     * Password and reset off; external account, Google restore, coupon, FAQ and a contact button
     * without support address (no mail row).
     */
    class OtherLoginConfiguration(context: Context) : KSConfiguration(AppLegalConfiguration(context)) {
        override fun memberEnableAuthentication() = true
        /**
         * With this false the password field is still present but GONE, which
         * rowsFollowTheConfiguration checks.
         */
        override fun loginPasswordEnabled() = false
        override fun memberExternalAccountURL() = "https://compte.example/"
        /**
         * This title and the button text below appear verbatim as rows in the expected list.
         */
        override fun memberExternalAccountTitle(context: Context) = "Partenaire"
        override fun memberExternalAccountButtonEnabled() = true
        override fun memberExternalAccountButtonText(context: Context) = "Compte partenaire"
        override fun kioskAllowPurchasesRestore() = true
        override fun memberCouponURL() = "https://code.example/"
        override fun memberLoginFaqUrl() = "https://faq.example/"
        override fun memberLoginContactButton() = true
    }

    /**
     * Read on each access, so it always sees the app's current default preferences.
     */
    private val preferences get() = @Suppress("DEPRECATION") PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Starts the app, taps Login in the drawer, lays out every row.
     */
    private fun openLogin(): KSRootActivity {
        // setup() creates, starts and resumes the activity, so the drawer menu exists before it is
        // searched.
        val activity = Robolectric.buildActivity(KSRootActivity::class.java).setup().get()
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // Matches by title, not by id; first throws NoSuchElementException when no entry has the
        // login title.
        val login = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(R.string.home_menu_login) }
        menu.performIdentifierAction(login.itemId, 0)
        // The fragment transaction may commit later, so wait until the container holds a
        // LoginFragment.
        awaitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is LoginFragment }
        // Robolectric does not lay views out on its own. Measuring with unspecified specs and a
        // 480 by 10000 layout lets the recycler bind every row, so texts and tap see all of them.
        activity.findViewById<View>(R.id.account_fragment_recycler_view).apply { measure(0, 0); layout(0, 0, 480, 10000) }
        return activity
    }

    /**
     * Walks depth-first in layout order; a hidden view drops its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Buttons and EditTexts are TextViews too, so labels count as rows; empty texts, such as
        // an unfilled field, add nothing.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        else -> (view as ViewGroup).let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
    }

    /**
     * touchables holds only visible, touchable views; first throws when no button has exactly this
     * label.
     */
    private fun tap(activity: KSRootActivity, text: String) =
        activity.findViewById<View>(R.id.account_fragment_recycler_view).touchables.first { it is Button && it.text == text }.performClick()

    private fun signIn(activity: KSRootActivity, email: String, password: String, expectedToast: String) {
        activity.findViewById<EditText>(R.id.login_mail_email_edit_text).setText(email)
        activity.findViewById<EditText>(R.id.login_mail_password_edit_text).setText(password)
        tap(activity, activity.getString(R.string.login_mail_submit))
        // Waits on the latest toast, so consecutive calls must expect different messages or the
        // previous toast would end the wait at once.
        awaitUntil { ShadowToast.getTextOfLatestToast() == expectedToast }
    }

    /**
     * A snapshot list of every stored member at the time of the call.
     */
    private fun storedMembers() = Utils.getRealmInstance().where(KCMember::class.java).findAll().toList()

    @Test
    fun signInStoresTheMemberThenRefreshAndSignOut() {
        val activity = openLogin()
        val repository = app.dependencies.memberRepository!!
        // Subscribed before sign-in so the observer records every connection change made
        // afterwards.
        val changes = repository.observeOnConnectionChanges().test()
        signIn(activity, "lecteur@example.com", "exemple123", activity.getString(R.string.login_success, "lecteur@example.com"))

        val member = storedMembers().single()
        assertEquals(listOf("m-lecteur", "lecteur@example.com", "term-monthly", true), listOf(member.mid, member.email, member.rawRights, member.isAuthenticated))
        // The password is stored encrypted; decrypting it with the app's Cryptography must give
        // back the typed one.
        assertEquals("exemple123", Cryptography(app).decryptData(member.rawPassword!!))
        assertTrue(preferences.getBoolean("RSS_IS_LOGGED", false))

        // The server accepts the decrypted password again.
        val asked = server.requests.size
        repository.refreshMember().blockingAwait()
        assertEquals(1, server.requests.drop(asked).count { it == "/member/login" })
        assertEquals("m-lecteur", repository.getAuthenticatedMember().blockingGet()!!.mid)

        repository.invalidate().blockingAwait()
        assertTrue(storedMembers().isEmpty())
        // The default is true here, so the assertion fails unless the key is present and false.
        assertFalse(preferences.getBoolean("RSS_IS_LOGGED", true))
        // Three changes in all: two for m-lecteur, then one with a null mid after invalidate.
        assertEquals(listOf("m-lecteur", "m-lecteur", null), changes.values().map { it.mid })
    }

    @Test
    fun refusedLoginsSayWhy() {
        val activity = openLogin()
        signIn(activity, "lecteur@example.com", "faux", activity.getString(R.string.login_error_refused))
        // The server refuses an empty password as an incomplete form.
        signIn(activity, "lecteur@example.com", "", activity.getString(R.string.login_error_empty_mail))
        // Nothing listens on port 1, so the request fails as a network error. The URL stays set,
        // so the blank-email attempt below gets the empty-mail message with the server
        // unreachable.
        kcContext.settings.apiUrl = "http://127.0.0.1:1/"
        signIn(activity, "lecteur@example.com", "exemple123", activity.getString(R.string.login_error_network))
        signIn(activity, " ", "exemple123", activity.getString(R.string.login_error_empty_mail))
        // None of the failed attempts may leave a member or set the flag.
        assertTrue(storedMembers().isEmpty())
        assertFalse(preferences.getBoolean("RSS_IS_LOGGED", false))
    }

    @Test
    fun rowsFollowTheConfiguration() {
        // A var, so the local functions below read the activity reopened later in this test.
        var activity = openLogin()
        fun rows() = texts(activity.findViewById(R.id.account_fragment_recycler_view))
        fun passwordRow() = activity.findViewById<View>(R.id.login_mail_password_edit_text).visibility
        assertEquals(listOf(R.string.login_mail_submit, R.string.login_mail_reset_password, R.string.ks_login_support_section,
            R.string.ks_login_support_faq_button, R.string.ks_login_support_mail_button).map(activity::getString), rows())
        assertEquals(View.VISIBLE, passwordRow())
        tap(activity, activity.getString(R.string.login_mail_reset_password))
        // nextStartedActivity pops the oldest intent started since the last call.
        assertEquals("https://www.magazine.example/mot-de-passe-oublie", shadowOf(activity).nextStartedActivity.dataString)
        tap(activity, activity.getString(R.string.ks_login_support_mail_button))
        assertEquals(Intent.ACTION_SENDTO to "mailto:support@magazine.example", shadowOf(activity).nextStartedActivity.let { it.action to it.dataString })

        // Replaced before openLogin, so the freshly built activity reads the new configuration.
        app.appConfiguration = OtherLoginConfiguration(app)
        activity = openLogin()
        // Unlike the default rows, reset and mail are missing, and the external-account and
        // restore rows appear.
        assertEquals(listOf(activity.getString(R.string.login_mail_submit), "Partenaire", "Compte partenaire")
            + listOf(R.string.ks_account_login_restore_title, R.string.ks_account_login_restore_text, R.string.ks_purchases_restore,
                R.string.ks_account_member_form_coupon_message, R.string.ks_account_member_form_coupon, R.string.ks_login_support_section,
                R.string.ks_login_support_faq_button).map(activity::getString), rows())
        assertEquals(View.GONE, passwordRow())

        // Restore selects the Google account first, then restores through the store stand-in.
        shadowOf(AccountManager.get(app)).addAccount(Account("lecteur@gmail.com", "com.google"))
        tap(activity, activity.getString(R.string.ks_purchases_restore))
        // purchasedProductIds is empty in this test, so restoreTransactions answers
        // RESTORE_NOTHING.
        awaitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.purchases_restore_nothing) }
    }
}
