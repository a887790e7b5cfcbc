/*
 * Realm model of one feed article: its text, link, image and legend, free flag, date, position and
 * the feed it belongs to; AppArticlesManager checks for it by id.
 */
package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmObject

import java.util.Date

open class KCFeedArticle : RealmObject() {

    var objectId: String? = null
    var mid: String = ""
    var title: String? = null
    var abs: String? = null
    var content: String? = null
    var link: String? = null
    var rawImageUrl: String? = null
    var rawImageLegend: String? = null
    var rawUserInfo: String? = null
    var isFree = false
    var date: Date? = null
    var position = 0
    var feed: KCFeed? = null
}
