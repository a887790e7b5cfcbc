/*
 * Builds two menu lists, a bottom bar and a drawer, from a KSConfiguration, and supplies a default
 * title string and icon for each menu type. Both lists are built once, in the constructor, and
 * kept in read-only properties. A subclass changes them by overriding initBottomMenu or
 * initDrawerMenu to return other items, or by overriding modifyItem to alter items in place.
 * Entries that need a link get it in extra, read from the configuration when the list is built.
 * getDefaultTitle and getDefaultIcon map a type to a resource id and throw an Error for types that
 * have none.
 */
package com.evdarix.mlks.config.menu

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration

open class KSMenuConfiguration(
        val configuration: KSConfiguration
) {

    val mBottomMenu: List<KSMenuItem>
    val mDrawerMenu: List<KSMenuItem>

    init {
        mBottomMenu = modifyEachMenuItem(initBottomMenu())
        mDrawerMenu = modifyEachMenuItem(initDrawerMenu())
    }

    /**
     * Default bottom-bar entries in ascending index order. URL and APP are not selectable, and
     * NEWS, URL and APP take their target from the configuration through extra.
     */
    open fun initBottomMenu(): List<KSMenuItem> {
        return modifyEachMenuItem(
            listOf(
                KSMenuItem(KSMenuTypeItem.KIOSK, 10),
                KSMenuItem(KSMenuTypeItem.LIBRARY, 20),
                KSMenuItem(KSMenuTypeItem.NEWS, 30, extra = configuration.newsUrl()),
                KSMenuItem(KSMenuTypeItem.FEEDS, 40),
                KSMenuItem(KSMenuTypeItem.URL, 50, isSelectable = false, extra = configuration.newsUrlBrowser()),
                KSMenuItem(KSMenuTypeItem.APP, 60, isSelectable = false, extra = configuration.newsApp()),
                KSMenuItem(KSMenuTypeItem.OFFERS, 70)
            )
        )
    }

    /**
     * Default drawer entries. LOGIN_GOOGLE and the four legal entries read their URL from the
     * configuration. The two SEPARATOR entries have no default title or icon, so they are given -1
     * for both.
     */
    open fun initDrawerMenu(): List<KSMenuItem> {
        return modifyEachMenuItem(
                listOf(
                        KSMenuItem(KSMenuTypeItem.LOGIN, 10),
                        KSMenuItem(KSMenuTypeItem.LOGIN_GOOGLE, 20, extra = configuration.memberWebAuthUrl()),
                        KSMenuItem(KSMenuTypeItem.PURCHASES, 30),
                        KSMenuItem(KSMenuTypeItem.SETTINGS, 50),
                        KSMenuItem(KSMenuTypeItem.TUTORIAL, 52),
                        KSMenuItem(KSMenuTypeItem.SEPARATOR, 54, titleResId = -1, iconResId = -1),
                        KSMenuItem(KSMenuTypeItem.ABOUT, 60),
                        KSMenuItem(KSMenuTypeItem.LEGAL_NOTICE, 69, extra= configuration.legalConfiguration.legalNoticeUrl()),
                        KSMenuItem(KSMenuTypeItem.TERMS_OF_USE, 70, extra= configuration.legalConfiguration.termsOfUseUrl()),
                        KSMenuItem(KSMenuTypeItem.TERMS_OF_SALE, 71, extra= configuration.legalConfiguration.termsOfSaleUrl()),
                        KSMenuItem(KSMenuTypeItem.PRIVACY_POLICY, 80, extra= configuration.legalConfiguration.privacyPolicyUrl()),
                        KSMenuItem(KSMenuTypeItem.CONSENT, 90),
                        KSMenuItem(KSMenuTypeItem.SEPARATOR, index = 999, titleResId = -1, iconResId = -1),
                        KSMenuItem(KSMenuTypeItem.DEBUG, 1000),
                        KSMenuItem(KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE, 1010)
                )
        )
    }

    /**
     * Hook with an empty body. An override receives each item of a list passed to
     * modifyEachMenuItem and can change its var fields, for example setting isSelectable to false
     * or replacing extra.
     */
    open fun modifyItem(item: KSMenuItem) {}

    /**
     * Changes items in place and returns the same list instance, not a copy. An empty list comes
     * back unchanged.
     */
    fun modifyEachMenuItem(menu: List<KSMenuItem>): List<KSMenuItem> {
        menu.forEach { modifyItem(it) }
        return menu
    }

    /**
     * Maps a menu type to its string resource. The when is an expression that covers every enum
     * constant, so adding a constant to KSMenuTypeItem breaks compilation here until it gets a
     * branch.
     */
    open fun getDefaultTitle(menuItem: KSMenuItem): Int {
        return when (menuItem.type) {
            KSMenuTypeItem.ABOUT -> R.string.home_menu_about
            KSMenuTypeItem.APP -> R.string.home_menu_news_app
            KSMenuTypeItem.DEBUG -> R.string.home_menu_debug
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.string.home_menu_debug_delete_last_issue
            KSMenuTypeItem.FEEDS -> R.string.home_menu_feeds
            KSMenuTypeItem.KIOSK -> R.string.home_menu_kiosk
            KSMenuTypeItem.LIBRARY -> R.string.home_menu_library
            KSMenuTypeItem.LOGIN_GOOGLE -> R.string.home_menu_login_google
            KSMenuTypeItem.LOGIN -> R.string.home_menu_login
            KSMenuTypeItem.NEWS -> R.string.home_menu_news
            KSMenuTypeItem.OFFERS -> R.string.home_menu_offers
            KSMenuTypeItem.PURCHASES -> R.string.home_menu_purchases
            KSMenuTypeItem.SETTINGS -> R.string.home_menu_settings
            KSMenuTypeItem.CONSENT -> R.string.home_menu_consent
            KSMenuTypeItem.TUTORIAL -> R.string.home_menu_tutorial
            KSMenuTypeItem.URL -> R.string.home_menu_url
            KSMenuTypeItem.LEGAL_NOTICE -> R.string.home_menu_legal_notice
            KSMenuTypeItem.PRIVACY_POLICY -> R.string.home_menu_privacy_policy
            KSMenuTypeItem.TERMS_OF_SALE -> R.string.home_menu_terms_of_sale
            KSMenuTypeItem.TERMS_OF_USE -> R.string.home_menu_terms_of_use
            // These three types have no default title. Asking for one throws an Error, not an
            // Exception, so a catch of Exception will not stop it.
            KSMenuTypeItem.SEPARATOR, KSMenuTypeItem.SHARING, KSMenuTypeItem.URL_IN_APP -> {
                throw Error("No default title for ${menuItem.type}")
            }
        }
    }

    /**
     * Same mapping for drawable icons. Several types share a drawable; for example, NEWS, URL, APP
     * and FEEDS all use the tap-and-play icon.
     */
    open fun getDefaultIcon(menuItem: KSMenuItem): Int {
        return when (menuItem.type) {
            KSMenuTypeItem.ABOUT -> R.drawable.ic_info
            KSMenuTypeItem.APP -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.DEBUG -> R.drawable.ic_debug
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.drawable.ic_debug
            KSMenuTypeItem.FEEDS -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.KIOSK -> R.drawable.ic_now_widgets
            KSMenuTypeItem.LIBRARY -> R.drawable.ic_file_download
            KSMenuTypeItem.LOGIN_GOOGLE -> R.drawable.ic_account_circle_black_24dp
            KSMenuTypeItem.LOGIN -> R.drawable.ic_person
            KSMenuTypeItem.NEWS -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.OFFERS -> R.drawable.ic_offers_item
            KSMenuTypeItem.PURCHASES -> R.drawable.ic_person
            KSMenuTypeItem.SETTINGS -> R.drawable.ic_settings_black_24dp
            KSMenuTypeItem.CONSENT -> R.drawable.ic_consent
            KSMenuTypeItem.TUTORIAL -> R.drawable.ic_help_black_24dp
            KSMenuTypeItem.URL -> R.drawable.ic_tap_and_play_black_24dp
            KSMenuTypeItem.LEGAL_NOTICE -> R.drawable.ic_subject_24dp
            KSMenuTypeItem.PRIVACY_POLICY -> R.drawable.ic_verified_user_black_24dp
            KSMenuTypeItem.TERMS_OF_SALE -> R.drawable.ic_subject_24dp
            KSMenuTypeItem.TERMS_OF_USE -> R.drawable.ic_subject_24dp
            // As in getDefaultTitle, these three types throw instead of returning an icon.
            KSMenuTypeItem.SEPARATOR, KSMenuTypeItem.SHARING, KSMenuTypeItem.URL_IN_APP -> {
                throw Error("No default icon for ${menuItem.type}")
            }
        }
    }
}
