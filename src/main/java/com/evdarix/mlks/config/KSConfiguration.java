/*
 * Each setting is a method rather than a field, so screens read the current value on every call
 * and a subclass can compute values from a Context. The only state is the legal configuration
 * given at construction and the menu built from this object on demand. Theme methods derive from
 * one another, and the RSS methods build HTML fragments for the article page. The class also
 * answers the consents interface.
 */
package com.evdarix.mlks.config;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.evdarix.lib.mlkc.model.consents.IConsentsConfiguration;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.lib.mlkc.model.legal.ILegalConfiguration;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.menu.KSMenuConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.models.KSOffersMarketingItem;

import java.util.ArrayList;

/**
 * The app's settings, read by the screens. Every value has a plain default; an app overrides
 * what it offers.
 */
public class KSConfiguration implements IConsentsConfiguration {

    /**
     * This supplies the legal page URLs that the home screen opens as dialogs.
     */
    private final ILegalConfiguration legalConfiguration;

    /**
     * This stays null until getMenu first runs.
     */
    private KSMenuConfiguration menu;

    public KSConfiguration(ILegalConfiguration legalConfiguration) {
        this.legalConfiguration = legalConfiguration;
    }

    public ILegalConfiguration getLegalConfiguration() {
        return legalConfiguration;
    }

    /**
     * Built on first use, once the subclass is fully constructed.
     */
    public KSMenuConfiguration getMenu() {
        // The menu is cached after the first call, and later calls return the same instance.
        if (menu == null) menu = new KSMenuConfiguration(this);
        return menu;
    }

    // Menu

    public String newsUrl() { return null; }

    public String newsUrlBrowser() { return null; }

    public String newsApp() { return null; }

    public String tutorialUrl() { return null; }

    public boolean rssEnabled() { return false; }

    public boolean offersEnabled() { return false; }

    public boolean settingsPanelEnabled() { return false; }

    public boolean tutorialEnabled() { return false; }

    /**
     * Consent is off by default. The consents code reads this through IConsentsConfiguration.
     */
    @Override
    public boolean isConsentEnabled() { return false; }

    // Kiosk and member

    public String kioskTitle(Context context) { return context.getString(R.string.app_name); }

    /**
     * The kiosk and member switches default to false and their URLs and texts to null, so a
     * subclass must override each one it uses.
     */
    public boolean kioskAllowPurchasesRestore() { return false; }

    public boolean kioskContainsPurchases() { return false; }

    public boolean kioskEnableAccountSelection() { return false; }

    public boolean memberEnableAuthentication() { return false; }

    public String memberWebAuthUrl() { return null; }

    /**
     * Password login is on by default, unlike the other member switches.
     */
    public boolean loginPasswordEnabled() { return true; }

    public String memberForgotPasswordURL() { return null; }

    public String memberCouponURL() { return null; }

    public String memberExternalAccountURL() { return null; }

    public String memberExternalAccountTitle(Context context) { return null; }

    public String memberExternalAccountMessage(Context context) { return null; }

    public boolean memberExternalAccountButtonEnabled() { return false; }

    public String memberExternalAccountButtonText(Context context) { return null; }

    public String memberLoginFaqUrl() { return null; }

    public boolean memberLoginContactButton() { return false; }

    public String aboutContactSupportReceiver() { return null; }

    // Offers

    public boolean sortOffersAsc() { return true; }

    /**
     * A new empty list is returned on every call, so a caller may change it without affecting
     * later calls.
     */
    public ArrayList<KSOffersMarketingItem> marketingOffersItems(Context context) { return new ArrayList<>(); }

    // Theme

    public int themeMainTintColor(Context context) { return ContextCompat.getColor(context, R.color.theme_main_tint_color); }

    public int snackbarCustomBackgroundColor(Context context) { return -1; }

    public int navigationTintColorComplement() { return Color.WHITE; }

    /**
     * This is 15 dp converted to pixels: at density 2.0 it is 30 px, and at 1.5 it is 22.5, which
     * rounds to 23.
     */
    public int themeDefaultPadding(Context context) { return Math.round(15 * context.getResources().getDisplayMetrics().density); }

    /**
     * The button follows the main tint, so overriding themeMainTintColor also recolors primary
     * buttons unless this method is overridden too.
     */
    public int themePrimaryButtonBackgroundColor(Context context) { return themeMainTintColor(context); }

    public int themePrimaryButtonTextColor() { return Color.WHITE; }

    public float themePrimaryButtonFontSize() { return 16f; }

    public Typeface themePrimaryButtonFontFace(Context context) { return Typeface.DEFAULT_BOLD; }

    // Articles

    public void updateIdfa(KSRootActivity activity) { }

    public String rssCustomStyleTemplate() { return ""; }

    public String rssHtmlHeader(KSRootActivity activity, KCFeedArticle article) {
        // The title is inserted as it is, in the RssTitleFont family, and a null title gives an
        // empty heading.
        return "<h1 style=\"font-family:'RssTitleFont';\">" + (article.getTitle() == null ? "" : article.getTitle()) + "</h1>";
    }

    public String rssRawUserInfoTemplate(String rawUserInfo) {
        // A null input gives an empty string, so callers can concatenate the result without a
        // check. Otherwise the text is wrapped at 80% of the surrounding font size.
        return rawUserInfo == null ? "" : "<div style=\"font-size: 80%;\">" + rawUserInfo + "</div>";
    }

    /**
     * The ad network's parts of an article; no ad network here.
     */
    public String rssLigatusHead(KSRootActivity activity, KCFeedArticle article) { return ""; }

    /**
     * Like the head, this returns an empty string, so nothing is added to the article body.
     */
    public String rssLigatusBody(KSRootActivity activity, KCFeedArticle article) { return ""; }

    public boolean rssIsUserSubscribed() { return false; }

    public String rssGetSubscribeUrl() { return ""; }

    /**
     * Shares the article's link as the text and its title as the subject.
     */
    public void rssShareArticle(KSRootActivity activity, KCFeedArticle article) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, article.getLink());
        // The chooser lets the user pick a target every time, under the share_article title.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_article)));
    }

    // Consent: the SDKs the app embeds

    public String ojdURL() { return null; }

    /**
     * Like ojdURL, every switch from here on is false and every key is null or 0 by default.
     */
    public boolean pushEnableNotifications() { return false; }

    public boolean googleAdsEnabled() { return false; }

    public boolean outbrainEnabled() { return false; }

    public String smartAdServerPageId(Context context) { return null; }

    public boolean accengageEnabled() { return false; }

    public String adjustAppToken() { return null; }

    public int xitiSiteID(Context context) { return 0; }

    public String batchApiKey() { return null; }

    public boolean enableAnalytics() { return false; }

    public boolean localyticsEnabled() { return false; }

    public String wonderPushClientId() { return null; }

    public boolean isSentryEnabled() { return false; }
}
