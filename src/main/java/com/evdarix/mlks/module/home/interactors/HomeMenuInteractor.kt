/*
 * Turns the configured bottom and drawer menu entries into HomeMenuItemModel lists. An entry is
 * kept only if the configuration switches its type on or it carries an extra. Kept entries are
 * ordered by index and given default titles and icons where none are set. The home item and the
 * news item are then picked from the built lists, searching the bottom menu before the drawer.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

/**
 *
 *  MENU ITEM INTERACTOR
 *
 */
class HomeMenuInteractor(val configuration: KSConfiguration) : BaseContract.Interactor {

    fun getBottomMenu() = getMenu(configuration.menu.mBottomMenu)

    fun getDrawerMenu() = getMenu(configuration.menu.mDrawerMenu)

    fun getHomeItem(bottomMenu: List<HomeMenuItemModel>, drawerMenu: List<HomeMenuItemModel>): HomeMenuItemModel {

        // Throws NoSuchElementException if both lists are empty, since first() is called on the
        // drawer list without a check.
        return if (!bottomMenu.isEmpty()) bottomMenu.first() else drawerMenu.first()
    }

    /**
     * Filtering happens before sorting, so disabled entries never reach the model; e.g. entries
     * with index 3, 1, 2 where index 2 is disabled yield models in the order 1, 3.
     */
    fun getMenu(menuItems: List<KSMenuItem>): List<HomeMenuItemModel> {
        return menuItems
            .filter { isEnabled(it) }
            .sortedBy { it.index }
            .map { item ->
                HomeMenuItemModel(
                    item.type,
                    item.titleResId ?: configuration.menu.getDefaultTitle(item),
                    item.iconResId ?: configuration.menu.getDefaultIcon(item),
                    item.extra,
                    isSelectable(item)
                )
            }
    }

    /**
     * Types not listed in the branches map to false. LOGIN and LOGIN_GOOGLE never both pass, and
     * neither do LOGIN and PURCHASES, since the latter two require member authentication to be
     * off.
     */
    fun isEnabled(menuItem: KSMenuItem) = when(menuItem.type) {
        KSMenuTypeItem.ABOUT -> true
        KSMenuTypeItem.APP -> menuItem.extra != null
        KSMenuTypeItem.FEEDS -> configuration.rssEnabled()
        KSMenuTypeItem.KIOSK -> true
        KSMenuTypeItem.LIBRARY -> true
        KSMenuTypeItem.LOGIN -> configuration.memberEnableAuthentication()
        KSMenuTypeItem.LOGIN_GOOGLE -> configuration.kioskEnableAccountSelection() && configuration.kioskContainsPurchases() && !configuration.memberEnableAuthentication()
        KSMenuTypeItem.NEWS -> menuItem.extra != null
        KSMenuTypeItem.OFFERS -> configuration.offersEnabled()
        KSMenuTypeItem.PURCHASES -> !configuration.memberEnableAuthentication() && configuration.kioskAllowPurchasesRestore()
        KSMenuTypeItem.CONSENT -> configuration.isConsentEnabled()
        KSMenuTypeItem.SEPARATOR -> true
        KSMenuTypeItem.SETTINGS -> configuration.settingsPanelEnabled()
        KSMenuTypeItem.SHARING -> menuItem.extra != null
        KSMenuTypeItem.TUTORIAL -> configuration.tutorialEnabled()
        KSMenuTypeItem.URL -> menuItem.extra != null
        KSMenuTypeItem.URL_IN_APP -> menuItem.extra != null
        KSMenuTypeItem.LEGAL_NOTICE -> menuItem.extra != null
        KSMenuTypeItem.PRIVACY_POLICY -> menuItem.extra != null
        KSMenuTypeItem.TERMS_OF_SALE -> menuItem.extra != null
        KSMenuTypeItem.TERMS_OF_USE -> menuItem.extra != null
        else -> false
    }

    /**
     * APP and URL entries are never selectable, whatever their own flag says.
     */
    fun isSelectable(menuItem: KSMenuItem): Boolean = menuItem.isSelectable && menuItem.type !in arrayOf(KSMenuTypeItem.APP, KSMenuTypeItem.URL)

    fun getNewsItem(bottomMenu: List<HomeMenuItemModel>, drawerMenu: List<HomeMenuItemModel>): HomeMenuItemModel? {
        val newsTypes = listOf(KSMenuTypeItem.FEEDS, KSMenuTypeItem.NEWS)
        return bottomMenu.firstOrNull { newsTypes.contains(it.type) } ?: drawerMenu.firstOrNull { newsTypes.contains(it.type) }
    }
}
