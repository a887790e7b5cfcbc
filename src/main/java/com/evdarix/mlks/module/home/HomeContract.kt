/*
 * Contracts for the home screen. The View builds bottom and drawer menus from HomeMenuItemModel
 * lists and marks a bottom item as selected. The Presenter takes menu, feed, home and news
 * requests. Navigation and LegalRouter list the destinations.
 */
package com.evdarix.mlks.module.home

import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

interface HomeContract {

    interface View : BaseContract.View {
        fun initBottomMenu(items: List<HomeMenuItemModel>)
        fun initDrawerMenu(items: List<HomeMenuItemModel>)
        fun selectBottomMenuItem(index: Int)
    }

    interface Presenter : BaseContract.Presenter {
        fun onDisplayFeedAsked(selectedId: String)
        fun onDisplayHomeAsked()
        fun onDisplayNewsAsked()
        fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem)
        fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel)
    }

    /**
     * Every destination except share takes the isInBottomMenu flag; share takes only its text.
     */
    interface Navigation {
        fun goToAbout(isInBottomMenu: Boolean)
        fun goToConsent(isInBottomMenu: Boolean)
        fun goToDebug(isInBottomMenu: Boolean)
        /**
         * selectedId defaults to null, so callers may open the feeds without choosing one.
         */
        fun goToFeeds(isInBottomMenu: Boolean, selectedId: String? = null)
        fun goToKiosk(isInBottomMenu: Boolean)
        fun goToLibrary(isInBottomMenu: Boolean)
        fun goToLogin(isInBottomMenu: Boolean)
        fun goToNews(isInBottomMenu: Boolean)
        fun goToOffers(isInBottomMenu: Boolean)
        fun goToSettings(isInBottomMenu: Boolean)
        fun goToTutorial(isInBottomMenu: Boolean)
        fun openApp(isInBottomMenu: Boolean, packageName: String)
        fun openUrl(isInBottomMenu: Boolean, url: String)
        /**
         * Unlike openUrl, this also takes a string resource id used as the in-app page's title.
         */
        fun openUrlInApp(isInBottomMenu: Boolean, titleResId: Int, url: String)
        fun share(text: String)
    }

    /**
     * Legal pages are kept apart from Navigation, each taking the same isInBottomMenu flag.
     */
    interface LegalRouter {
        fun goToLegalNotice(isInBottomMenu: Boolean)
        fun goToPrivacyPolicy(isInBottomMenu: Boolean)
        fun goToTermsOfSale(isInBottomMenu: Boolean)
        fun goToTermsOfUse(isInBottomMenu: Boolean)
    }
}
