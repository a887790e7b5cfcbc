/*
 * Presenter for the home screen: when the view is created it loads the bottom and drawer menus,
 * hands them to the view, then navigates to the home item. Requests by menu type, by item, or
 * through the news and feed shortcuts all end in onNavigationMenuClicked. That method maps each
 * item type to a navigation or legal-router call, passing whether the item sits in the bottom
 * menu, or starts an Rx action. The two lateinit menu lists are shared by every handler, so
 * initMenus must run before any of them. Rx actions subscribe on the io scheduler and are added to
 * the inherited disposables.
 */
package com.evdarix.mlks.module.home

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

import io.reactivex.schedulers.Schedulers

class HomePresenter(
    view: HomeContract.View,
    val menuInteractor: HomeMenuInteractor,
    val userInteractor: HomeUserInteractor,
    val debugInteractor: HomeDebugInteractor,
    val homeNavigation: HomeContract.Navigation,
    val legalRouter: HomeContract.LegalRouter
) : BasePresenter<HomeContract.View>(view), HomeContract.Presenter {
    /**
     * Assigned only in initMenus; reading either list before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBottomMenu: List<HomeMenuItemModel>
    lateinit var mDrawerMenu: List<HomeMenuItemModel>

    override fun onViewCreated() {
        super.onViewCreated()
        initMenus()
        // Must follow initMenus, because choosing the home item reads both lists.
        onDisplayHomeAsked()
    }

    fun initMenus() {
        // Bottom
        mBottomMenu = menuInteractor.getBottomMenu()
        mView.initBottomMenu(mBottomMenu)
        // Drawer
        mDrawerMenu = menuInteractor.getDrawerMenu()
        mView.initDrawerMenu(mDrawerMenu)
    }

//region Menu actions
    override fun onDisplayFeedAsked(selectedId: String) {
        // True when any bottom entry has the FEEDS type, whatever entry raised the request;
        // selectedId is forwarded unchanged.
        val isInBottomMenu = (mBottomMenu.find { it.type == KSMenuTypeItem.FEEDS } != null)
        homeNavigation.goToFeeds(isInBottomMenu, selectedId)
    }

    override fun onDisplayHomeAsked() {
        onNavigationMenuClicked(menuInteractor.getHomeItem(mBottomMenu, mDrawerMenu))
    }

    override fun onDisplayNewsAsked() {
        val menuItem = menuInteractor.getNewsItem(mBottomMenu, mDrawerMenu)
        // A null result means no news item exists in either menu, so the home item is shown
        // instead.
        if (menuItem != null) {
            onNavigationMenuClicked(menuItem)
        } else {
            // Fallback to Home
            onDisplayHomeAsked()
        }
    }

    override fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem) {
        // The bottom menu is searched first, and the index is kept for tab selection. For example,
        // a type found at bottom position 2 gives index 2, and that tab is highlighted. A type
        // found only in the drawer gives -1, so no tab is selected.
        val index = mBottomMenu.indexOfFirst { it.type == menuItemType }
        val menuItem = if (index < 0) {
            mDrawerMenu.firstOrNull { it.type == menuItemType }
        } else {
            mBottomMenu[index]
        }

        when {
            (menuItem != null) -> {
                onNavigationMenuClicked(menuItem)
                // Selection happens after navigation, and only for selectable bottom items; drawer
                // matches never change the bottom selection.
                if ((index >= 0) && menuItem.isSelectable) {
                    mView.selectBottomMenuItem(index)
                }
            }
            else -> Log.d(TAG, "onNavigationMenuAsked: menu not found for type $menuItemType")
        }
    }

    override fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel) {
        // contains relies on HomeMenuItemModel equality, so a drawer item equal to a bottom item
        // counts as a bottom one.
        val isInBottomMenu = mBottomMenu.contains(menuItemModel)

        // Types not listed fall into the empty else branch and are ignored.
        when (menuItemModel.type) {
            KSMenuTypeItem.APP -> {
                // extra is required for APP, SHARING, URL and URL_IN_APP items; a null extra
                // throws NullPointerException here.
                homeNavigation.openApp(isInBottomMenu, menuItemModel.extra!!)
            }
            KSMenuTypeItem.ABOUT -> {
                homeNavigation.goToAbout(isInBottomMenu)
            }
            KSMenuTypeItem.CONSENT -> {
                homeNavigation.goToConsent(isInBottomMenu)
            }
            KSMenuTypeItem.DEBUG -> {
                homeNavigation.goToDebug(isInBottomMenu)
            }
            // Action types such as this one, LOGIN, LOGIN_GOOGLE and PURCHASES run work instead of
            // navigating and ignore isInBottomMenu.
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> {
                deleteLastIssueOfDebug()
            }
            KSMenuTypeItem.FEEDS -> {
                homeNavigation.goToFeeds(isInBottomMenu)
            }
            KSMenuTypeItem.KIOSK -> {
                homeNavigation.goToKiosk(isInBottomMenu)
            }
            KSMenuTypeItem.LEGAL_NOTICE -> {
                legalRouter.goToLegalNotice(isInBottomMenu)
            }
            KSMenuTypeItem.LOGIN -> {
                login()
            }
            KSMenuTypeItem.LOGIN_GOOGLE -> {
                loginWithGoogle()
            }
            KSMenuTypeItem.LIBRARY -> {
                homeNavigation.goToLibrary(isInBottomMenu)
            }
            KSMenuTypeItem.NEWS -> {
                homeNavigation.goToNews(isInBottomMenu)
            }
            KSMenuTypeItem.OFFERS -> {
                homeNavigation.goToOffers(isInBottomMenu)
            }
            KSMenuTypeItem.PRIVACY_POLICY -> {
                legalRouter.goToPrivacyPolicy(isInBottomMenu)
            }
            KSMenuTypeItem.PURCHASES -> {
                restorePurchases()
            }
            KSMenuTypeItem.SETTINGS -> {
                homeNavigation.goToSettings(isInBottomMenu)
            }
            KSMenuTypeItem.SHARING -> {
                homeNavigation.share(menuItemModel.extra!!)
            }
            KSMenuTypeItem.TERMS_OF_USE -> {
                legalRouter.goToTermsOfUse(isInBottomMenu)
            }
            KSMenuTypeItem.TERMS_OF_SALE -> {
                legalRouter.goToTermsOfSale(isInBottomMenu)
            }
            KSMenuTypeItem.TUTORIAL -> {
                homeNavigation.goToTutorial(isInBottomMenu)
            }
            KSMenuTypeItem.URL -> {
                homeNavigation.openUrl(isInBottomMenu, menuItemModel.extra!!)
            }
            KSMenuTypeItem.URL_IN_APP -> {
                homeNavigation.openUrlInApp(
                    isInBottomMenu,
                    menuItemModel.titleResId,
                    menuItemModel.extra!!
                )
            }
            else -> {
            }
        }
    }
//endregion

//region User actions
    fun login() {
        // The flag comes from whether any bottom entry is a LOGIN item, not from which item was
        // clicked.
        val isInBottomMenu = (mBottomMenu.find { it.type == KSMenuTypeItem.LOGIN } != null)
        homeNavigation.goToLogin(isInBottomMenu)
    }

    fun loginWithGoogle() {
        // No observeOn is applied, so the callbacks are not moved to the main thread; they only
        // log, and the view is not updated.
        val disposable = userInteractor.loginWithGoogle()
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.d(TAG, "loginWithGoogle: completed")
            }, {
                Log.d(TAG, "loginWithGoogle: error: ${it.message}")
            })
        // Kept in the inherited disposables so this subscription is held with the presenter's
        // others.
        disposables.add(disposable)
    }

    fun restorePurchases() {
        // Same pattern as loginWithGoogle; both the result and any error are only logged.
        val disposable = userInteractor.restorePurchases()
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.d(TAG, "restorePurchases: completed")
            }, {
                Log.d(TAG, "restorePurchases: error: ${it.message}")
            })
        disposables.add(disposable)
    }
//endregion

//region Debug actions
    fun deleteLastIssueOfDebug() {
        // Reached from the DEBUG_DELETE_LAST_ISSUE menu type; as with the other actions, the
        // outcome is only logged.
        val disposable = debugInteractor.deleteLastIssueDebug()
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.d(TAG, "deleteLastIssueOfDebug: completed")
            }, {
                Log.d(TAG, "deleteLastIssueOfDebug: error: ${it.message}")
            })
        disposables.add(disposable)
    }
//endregion
}
