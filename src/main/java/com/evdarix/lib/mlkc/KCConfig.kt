/*
 * Holds the library's settings as one mutable object, with each field preset to a default. Callers
 * change fields either by assigning them directly or through the with* methods, which set one
 * field and return the same instance so calls can be chained. Nothing here checks values or ties
 * one field to another, so any combination can be stored.
 */
package com.evdarix.lib.mlkc

class KCConfig {

    var salesEnabled = false

    var consumableEnabled = false

    var consumeInAppPurchase = false

    var pagingEnabled = false

    var wifiOnlyEnabled = false

    /**
     * Defaults to true, unlike the other boolean flags here. Its setter is withRawRightsEnabled
     * because the property carries the is prefix.
     */
    var isRawRightsEnabled = true

    var memberSyncEnabled = false

    var lazyLoading = false

    /**
     * Defaults to 30. withIssuesByVersion stores any Int as given, including zero or negative
     * values, with no range check.
     */
    var issuesByVersion = 30

    var allowGoogleAccountSelection = true

    /**
     * Starts as an empty string rather than null, so code that reads it gets a String even if it
     * was never set.
     */
    var tagUrl = ""

    /**
     * This and the other nullable ids and the credential below stay null until set, and their
     * with* methods also accept null to clear them.
     */
    var pointOfSaleMid: String? = null

    var businessMid: String? = null

    var basicAuth: String? = null

    var memberUserDatabaseMid: String? = null

    var carouselSourceUrls: Set<String> = emptySet()

    /**
     * Base URL of the publisher's API, ending with a slash; requests go to <apiUrl><service>/<method>.
     */
    var apiUrl = ""

    /**
     * Has no with* method; only direct assignment changes it from its default.
     */
    var paymentServiceProvider = "googleplay"

    /**
     * Every with* method changes this same object and returns it, so in a chain like
     * withPagingEnabled(true).withLazyLoading(true) both values end up on one config.
     */
    fun withAllowGoogleAccountSelection(allowGoogleAccountSelection: Boolean): KCConfig {
        this.allowGoogleAccountSelection = allowGoogleAccountSelection
        return this
    }

    fun withPointOfSaleMid(pointOfSaleMid: String?): KCConfig {
        this.pointOfSaleMid = pointOfSaleMid
        return this
    }

    fun withBusinessMid(businessMid: String?): KCConfig {
        this.businessMid = businessMid
        return this
    }

    fun withBasicAuth(basicAuth: String?): KCConfig {
        this.basicAuth = basicAuth
        return this
    }

    fun withMemberUserDatabaseMid(memberUserDatabaseMid: String?): KCConfig {
        this.memberUserDatabaseMid = memberUserDatabaseMid
        return this
    }

    fun withSalesEnabled(@Suppress("SameParameterValue") salesEnabled: Boolean): KCConfig {
        this.salesEnabled = salesEnabled
        return this
    }

    fun withConsumableEnabled(consumableEnabled: Boolean): KCConfig {
        this.consumableEnabled = consumableEnabled
        return this
    }

    fun withMemberSyncEnabled(memberSyncEnabled: Boolean): KCConfig {
        this.memberSyncEnabled = memberSyncEnabled
        return this
    }

    fun withConsumeInAppPurchase(consumeInAppPurchase: Boolean): KCConfig {
        this.consumeInAppPurchase = consumeInAppPurchase
        return this
    }

    fun withPagingEnabled(pagingEnabled: Boolean): KCConfig {
        this.pagingEnabled = pagingEnabled
        return this
    }

    fun withWifiOnlyEnabled(wifiOnlyEnabled: Boolean): KCConfig {
        this.wifiOnlyEnabled = wifiOnlyEnabled
        return this
    }

    fun withRawRightsEnabled(rawRightsEnabled: Boolean): KCConfig {
        this.isRawRightsEnabled = rawRightsEnabled
        return this
    }

    fun withLazyLoading(lazyLoading: Boolean): KCConfig {
        this.lazyLoading = lazyLoading
        return this
    }

    fun withIssuesByVersion(issuesByVersion: Int): KCConfig {
        this.issuesByVersion = issuesByVersion
        return this
    }

    fun withTagUrl(tagUrl: String): KCConfig {
        this.tagUrl = tagUrl
        return this
    }

    fun withCarouselSourceUrls(carouselSourceUrls: Set<String>): KCConfig {
        this.carouselSourceUrls = carouselSourceUrls
        return this
    }
}
