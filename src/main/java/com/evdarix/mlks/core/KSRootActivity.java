/*
 * Hosts the app's navigation. HomePresenter builds the menus and decides what each item opens,
 * while this activity, acting as View, Navigation and LegalRouter, draws the menus and carries out
 * the moves. Screens share one fragment container: a bottom-menu choice clears the back stack and
 * becomes its section's root, and other choices are pushed onto the stack. Web pages, other apps
 * and legal dialogs open outside the container. The tracking manager hears each lifecycle step,
 * and each onStart asks the application to sync the catalog.
 */
package com.evdarix.mlks.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.WebActivity;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.module.about.KSAboutFragment;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.feed.KSFeedPagerFragment;
import com.evdarix.mlks.module.feed.article.ArticleFragment;
import com.evdarix.mlks.module.feed.articleLoader.ArticleLoaderFragment;
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment;
import com.evdarix.mlks.module.home.HomeContract;
import com.evdarix.mlks.module.home.HomePresenter;
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor;
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor;
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor;
import com.evdarix.mlks.module.home.models.HomeMenuItemModel;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.legal.KSLegalWebViewDialogFragment;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.login.LoginFragment;
import com.evdarix.mlks.module.offers.KsOffersFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.subjects.PublishSubject;

/**
 * The home screen: bottom menu, drawer menu and the container of the screens they open.
 */
public class KSRootActivity extends AppCompatActivity implements HomeContract.View, HomeContract.Navigation, HomeContract.LegalRouter {

    /**
     * This intent extra names an article to open at launch or when a new intent arrives. Without
     * it, nothing extra is opened.
     */
    public static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";

    /**
     * There is one subject per activity instance, and it is handed to the tracking manager in
     * onCreate.
     */
    private final PublishSubject<Object> ksEvents = PublishSubject.create();

    private HomePresenter presenter;

    /**
     * A menu item's id is its index in this list, which is how the selection listener finds the
     * item's model.
     */
    private List<HomeMenuItemModel> bottomMenu = new ArrayList<>();

    /**
     * A drawer item's id is its index in this list, separators included.
     */
    private List<HomeMenuItemModel> drawerMenu = new ArrayList<>();

    private DrawerLayout drawerLayout;

    private BottomNavigationView bottomNavigation;

    private NavigationView navigationView;

    public KSConfiguration getAppConfiguration() {
        return getKSApplication().getAppConfiguration();
    }

    public KCContext getKcContext() {
        return getKSApplication().getKcContext();
    }

    /**
     * Events sent here reach the tracking services between onStart and onStop.
     */
    public PublishSubject<Object> getKsEvents() {
        return ksEvents;
    }

    private KSApplication getKSApplication() {
        // This assumes the Application is a KSApplication; any other class makes the cast throw
        // ClassCastException.
        return (KSApplication) getApplication();
    }

    private ITrackingManager getTrackingManager() {
        return getKSApplication().getDependencies().getTrackingManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        drawerLayout = findViewById(R.id.drawer_layout);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        navigationView = findViewById(R.id.navigation_view);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The callback is registered with recursive set to false, so only fragments of this
        // activity's own manager are seen. The container check then keeps only the main screen.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                // The title updates on resume, so going back also restores the previous screen's
                // title.
                if (fragment.getId() == R.id.fragment_container) showTitleOf(fragment);
            }
        }, false);

        KSConfiguration configuration = getAppConfiguration();
        // The activity is passed as the view, the navigation and the legal router at once.
        presenter = new HomePresenter(this,
                new HomeMenuInteractor(configuration),
                new HomeUserInteractor(configuration, getApplicationContext(), getKcContext()),
                new HomeDebugInteractor(getKcContext()),
                this,
                this);
        // The tracking manager gets the event subject here, once per activity instance.
        getTrackingManager().onCreate(this, ksEvents);
        // A recreated activity keeps the screens the system restored.
        if (savedInstanceState == null) {
            presenter.onViewCreated();
            // This runs only on a fresh start. On recreation, the intent was already handled and
            // its screen was restored.
            openArticleOf(getIntent());
        } else {
            // The menus are views, so they are rebuilt even though the screens were restored.
            presenter.initMenus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getTrackingManager().onStart(this);
        // A catalog sync is enqueued on every start, including when the user comes back from
        // another app.
        getKSApplication().onRootActivityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getTrackingManager().onResume(this);
    }

    @Override
    protected void onPause() {
        // Tracking is told before super on the way down, mirroring onStart and onResume, which
        // tell it after super.
        getTrackingManager().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        getTrackingManager().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getTrackingManager().onDestroy(this);
        // The presenter is released before the activity itself is destroyed.
        presenter.onViewDestroyed();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getTrackingManager().onNewIntent(this, intent);
        // An article id in a new intent opens on top of whatever screen is shown.
        openArticleOf(intent);
    }

    private void openArticleOf(Intent intent) {
        String articleId = intent == null ? null : intent.getStringExtra(EXTRA_ARTICLE_ID);
        // The loader is pushed onto the back stack, and goToArticle pops it later if it is still
        // on top.
        if (articleId != null) pushFragmentToBackStack(ArticleLoaderFragment.Companion.newInstance(articleId));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // At the root of a section the up button opens the drawer.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The up button on a pushed screen, when the screen left it unhandled: it goes back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the system that the up action was consumed.
        onBackPressed();
        return true;
    }

    // region HomeContract.View

    @Override
    public void initBottomMenu(@NonNull List<HomeMenuItemModel> items) {
        // The bottom navigation holds a limited number of items; the first ones are shown.
        bottomMenu = items.subList(0, Math.min(items.size(), bottomNavigation.getMaxItemCount()));
        // Ids are indexes into bottomMenu; for example, the third item gets id 2, so a click maps
        // straight back to its model.
        Menu menu = bottomNavigation.getMenu();
        menu.clear();
        for (int i = 0; i < bottomMenu.size(); i++) {
            menu.add(Menu.NONE, i, i, bottomMenu.get(i).getTitleResId()).setIcon(bottomMenu.get(i).getIconResId());
        }
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            HomeMenuItemModel model = bottomMenu.get(item.getItemId());
            presenter.onNavigationMenuClicked(model);
            // Returning false for a non-selectable item keeps the previous tab highlighted.
            return model.isSelectable();
        });
    }

    @Override
    public void initDrawerMenu(@NonNull List<HomeMenuItemModel> items) {
        drawerMenu = items;
        Menu menu = navigationView.getMenu();
        menu.clear();
        // Each separator starts a new group, which the drawer divides from the previous one.
        int group = 0;
        for (int i = 0; i < items.size(); i++) {
            HomeMenuItemModel model = items.get(i);
            if (model.getType() == KSMenuTypeItem.SEPARATOR) {
                group++;
            } else {
                // Separators are not added, but i keeps counting them, so ids still match the
                // indexes in drawerMenu. With a separator at index 2, the next item gets id 3.
                menu.add(group, i, i, model.getTitleResId()).setIcon(model.getIconResId());
            }
        }
        navigationView.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawers();
            presenter.onNavigationMenuClicked(drawerMenu.get(item.getItemId()));
            // Returning false leaves no drawer item shown as checked.
            return false;
        });
    }

    @Override
    public void selectBottomMenuItem(int index) {
        // An index past the shown items is ignored; for example, index 6 when only 5 items fit.
        if (index < bottomNavigation.getMenu().size()) bottomNavigation.getMenu().getItem(index).setChecked(true);
    }

    // endregion

    // region Navigation

    public void onDisplayMenuAsked(KSMenuTypeItem type) {
        presenter.onNavigationMenuAsked(type);
    }

    public void pushFragmentToBackStack(Fragment fragment) {
        showFragment(fragment, false);
    }

    /**
     * From the bottom menu the screen becomes the root of its section; otherwise it is pushed on
     * the back stack.
     */
    private void showFragment(Fragment fragment, boolean isInBottomMenu) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from a section root
        // leaves the activity instead of returning to another section.
        if (isInBottomMenu) manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction().replace(R.id.fragment_container, fragment);
        // Only pushed screens go on the back stack, so back returns to the screen that was
        // replaced.
        if (!isInBottomMenu) transaction.addToBackStack(null);
        // commit is asynchronous, and committing after the state is saved throws
        // IllegalStateException.
        transaction.commit();
    }

    /**
     * The screen shown in the container gives the title; one without a title of its own, such as
     * an article, sets it itself.
     */
    private void showTitleOf(Fragment fragment) {
        String title = fragment instanceof KSFragment ? ((KSFragment) fragment).getTitle(this) : null;
        if (title != null) setTitle(title);
    }

    private void openWebActivity(String url, String title) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.URL, url);
        intent.putExtra(WebActivity.TITLE, title);
        startActivity(intent);
    }

    private void showLegalPage(String url) {
        KSLegalWebViewDialogFragment.Companion.newInstance(url).show(getSupportFragmentManager(), "legal");
    }

    public void goToArticle(boolean isInBottomMenu, String articleId) {
        // The article takes the place of the loader that found it, so back leaves both.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.fragment_container) instanceof ArticleLoaderFragment) manager.popBackStack();
        // With isInBottomMenu the whole back stack is cleared anyway, so the loader goes as well.
        showFragment(ArticleFragment.Companion.newInstance(articleId), isInBottomMenu);
    }

    @Override
    public void goToAbout(boolean isInBottomMenu) {
        showFragment(new KSAboutFragment(), isInBottomMenu);
    }

    @Override
    public void goToConsent(boolean isInBottomMenu) {
        showFragment(new GDPRSettingFragment(), isInBottomMenu);
    }

    @Override
    public void goToDebug(boolean isInBottomMenu) {
        // Debug opens the about screen.
        goToAbout(isInBottomMenu);
    }

    @Override
    public void goToFeeds(boolean isInBottomMenu, String selectedId) {
        // Without an id, the pager is built with no arguments.
        showFragment(selectedId == null ? new KSFeedPagerFragment() : KSFeedPagerFragment.Companion.newInstance(selectedId), isInBottomMenu);
    }

    @Override
    public void goToKiosk(boolean isInBottomMenu) {
        showFragment(new KSKioskFragment(), isInBottomMenu);
    }

    @Override
    public void goToLibrary(boolean isInBottomMenu) {
        showFragment(new KSLibraryFragment(), isInBottomMenu);
    }

    @Override
    public void goToLogin(boolean isInBottomMenu) {
        showFragment(LoginFragment.Companion.newInstance(), isInBottomMenu);
    }

    @Override
    public void goToNews(boolean isInBottomMenu) {
        // The news URL opens in the app's web screen, not in the container, and isInBottomMenu is
        // not used.
        openWebActivity(getAppConfiguration().newsUrl(), getString(R.string.home_menu_news));
    }

    @Override
    public void goToOffers(boolean isInBottomMenu) {
        showFragment(new KsOffersFragment(), isInBottomMenu);
    }

    @Override
    public void goToSettings(boolean isInBottomMenu) {
        // Settings and consent open the same screen.
        goToConsent(isInBottomMenu);
    }

    @Override
    public void goToTutorial(boolean isInBottomMenu) {
        openWebActivity(getAppConfiguration().tutorialUrl(), getString(R.string.home_menu_tutorial));
    }

    /**
     * Launches the app when it is installed, else opens its store page.
     */
    @Override
    public void openApp(boolean isInBottomMenu, @NonNull String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        // No launch intent means the package is not installed or has no launcher activity, and the
        // market URI then opens its store page.
        if (intent == null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // With no app that handles the intent, startActivity throws ActivityNotFoundException.
        startActivity(intent);
    }

    @Override
    public void openUrl(boolean isInBottomMenu, @NonNull String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openUrlInApp(boolean isInBottomMenu, int titleResId, @NonNull String url) {
        openWebActivity(url, getString(titleResId));
    }

    @Override
    public void share(@NonNull String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the system's default title.
        startActivity(Intent.createChooser(intent, null));
    }

    // endregion

    // region HomeContract.LegalRouter

    @Override
    public void goToLegalNotice(boolean isInBottomMenu) {
        // Legal pages open as a dialog over the current screen and leave the back stack unchanged.
        showLegalPage(getAppConfiguration().getLegalConfiguration().legalNoticeUrl());
    }

    @Override
    public void goToPrivacyPolicy(boolean isInBottomMenu) {
        showLegalPage(getAppConfiguration().getLegalConfiguration().privacyPolicyUrl());
    }

    @Override
    public void goToTermsOfSale(boolean isInBottomMenu) {
        showLegalPage(getAppConfiguration().getLegalConfiguration().termsOfSaleUrl());
    }

    @Override
    public void goToTermsOfUse(boolean isInBottomMenu) {
        showLegalPage(getAppConfiguration().getLegalConfiguration().termsOfUseUrl());
    }

    // endregion
}
