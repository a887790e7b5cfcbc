/*
 * Overrides the kiosk configuration with this app's switches, links and content; its legal pages
 * come from AppLegalConfiguration, passed to the parent constructor. FEED_SOURCES is read without
 * an instance, by App at each root activity start and by AppArticlesManager before it fetches
 * feeds.
 */
package com.evdarix.app.model.configuration

import android.content.Context
import com.evdarix.app.R
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.models.KSOffersMarketingItem

/**
 * This app's values: kiosk, library, feeds and offers below, login, about, legal pages and
 * consent in the drawer.
 */
open class AppConfiguration(context: Context) : KSConfiguration(AppLegalConfiguration(context)) {

    override fun rssEnabled() = true

    override fun offersEnabled() = true

    override fun isConsentEnabled() = true

    override fun memberEnableAuthentication() = true

    override fun loginPasswordEnabled() = true

    override fun memberForgotPasswordURL() = "https://www.magazine.example/mot-de-passe-oublie"

    override fun memberLoginFaqUrl() = "https://www.magazine.example/faq"

    override fun memberLoginContactButton() = true

    override fun aboutContactSupportReceiver() = "support@magazine.example"

    override fun enableAnalytics() = true

    override fun rssGetSubscribeUrl() = "https://www.magazine.example/abonnement"

    /**
     * Three offer slides, each a drawable with a title and a subtitle; a new list is built on each
     * call and the context is not used.
     */
    override fun marketingOffersItems(context: Context?) = arrayListOf(
        KSOffersMarketingItem(R.drawable.offer_marketing_1, "Le numéro du jour", "Chaque matin dès 6 h"),
        KSOffersMarketingItem(R.drawable.offer_marketing_2, "Tous les articles", "Sur le site et l'application"),
        KSOffersMarketingItem(R.drawable.offer_marketing_3, "Les archives", "Tous les numéros depuis 2010")
    )

    companion object {
        /**
         * Paths on the publisher's server, resolved against the API URL.
         */
        val FEED_SOURCES = arrayOf(FeedSource("À la une", "rss/une.xml"), FeedSource("Culture", "rss/culture.xml"))
    }
}
