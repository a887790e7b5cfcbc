/*
 * Refreshes one feed's articles from its RSS document. execute reads the feed's URL from Realm,
 * downloads it on the RSS worker, and lets parse turn each item into a map from element name to
 * text. One transaction then upserts an article per guid, with its index as position, and deletes
 * the feed's other articles. The Realm is opened with use, so it is closed on every return,
 * including the failure paths.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.util.Xml

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm

import org.xmlpull.v1.XmlPullParser

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fetches one stored feed: downloads its rawContentUrl (resolved against the API URL) and stores
 * its items as the feed's articles in feed order. Items are matched by guid, so a new fetch
 * updates the same articles; the feed's articles gone from the RSS are deleted.
 */
class KCRSSFeedOperation(
    ctx: KCContext,
    val feedId: String
) : KCBaseOperation<KCRSSFeedOperation, KCRSSFeedOperation.Companion.Response>(
    ctx,
    KCBaseOperation.Worker.RSS
) {

    /**
     * Response
     */
    companion object {
        class Response

        /**
         * The value is in milliseconds and serves as both the connect and the read timeout: 15000
         * is 15 seconds.
         */
        private const val TIMEOUT = 15000

        /**
         * Only a description in this namespace becomes the image legend. A plain item description
         * still becomes the article abstract.
         */
        private const val MEDIA = "http://search.yahoo.com/mrss/"

        /**
         * Item elements stored by their text.
         */
        private val TEXTS = setOf("guid", "title", "description", "encoded", "link", "pubDate", "author", "creator")
    }

    /**
     * Execute
     */
    override fun execute() {
        Utils.getRealmInstance().use { realm ->
            val url = realm.where(KCFeed::class.java).equalTo("objectId", feedId).findFirst()?.rawContentUrl
                ?: return triggerFailure("No feed $feedId")
            // A relative rawContentUrl keeps the API URL's scheme and host. An absolute one is
            // used as it is.
            val connection = URL(URL(mKCCtx.settings.apiUrl), url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // Reading responseCode sends the request. A non-2xx status fails before anything is
            // parsed or written.
            if (connection.responseCode !in 200..299) return triggerFailure("HTTP ${connection.responseCode}")
            // The stream is parsed and closed before the transaction opens, so the write
            // transaction holds no network I/O.
            val items = connection.inputStream.use { parse(it) }
            // This is the RSS pubDate layout with a numeric zone. Locale.US keeps the day and
            // month names English whatever the device locale.
            val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
            realm.executeTransaction {
                // The feed is read again inside the transaction. If it was deleted meanwhile, this
                // is null and the articles are stored with no feed.
                val feed = realm.where(KCFeed::class.java).equalTo("objectId", feedId).findFirst()
                // These are the guids of every parsed item. Any article of this feed whose guid is
                // not among them is deleted below.
                val mids = items.mapNotNull { it["guid"] }
                items.forEachIndexed { position, item ->
                    val mid = item["guid"] ?: return@forEachIndexed
                    val article = KCRealm.findOrCreate(realm, KCFeedArticle::class.java, "mid", mid)
                    article.mid = mid
                    article.title = item["title"]
                    article.abs = item["description"]
                    article.content = item["encoded"]
                    article.link = item["link"]
                    article.rawImageUrl = item["image"]
                    article.rawImageLegend = item["legend"]
                    // When an item has both an author and a creator, author is used.
                    article.rawUserInfo = item["author"] ?: item["creator"]
                    // Only the key's presence matters. parse sets it when any category reads free.
                    article.isFree = item["free"] != null
                    // A pubDate that doesn't parse gives a null date instead of failing the whole
                    // fetch.
                    article.date = item["pubDate"]?.let { runCatching { dateFormat.parse(it) }.getOrNull() }
                    article.position = position
                    article.feed = feed
                }
                // Deletion runs after the upserts, in the same transaction. A document with no
                // guids deletes every article of the feed.
                realm.where(KCFeedArticle::class.java).equalTo("feed.objectId", feedId).findAll()
                    .filter { it.mid !in mids }.forEach { it.deleteFromRealm() }
            }
        }
        // This is reached only after the transaction completes, because every failure above
        // returns first.
        triggerSuccess(Response())
    }

    /**
     * The items' values by element name; "image" and "legend" from the enclosure or media:content
     * and media:description, "free" when a category is "free".
     */
    private fun parse(input: InputStream): List<Map<String, String>> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val items = mutableListOf<Map<String, String>>()
        var item: MutableMap<String, String>? = null
        // Each END_TAG of item closes the current map, and each START_TAG adds to it. All other
        // events are skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            // An item is added only when its end tag is reached. Elements outside an item are
            // ignored because item is null there.
            if (parser.eventType == XmlPullParser.END_TAG && name == "item") {
                item?.let { items.add(it) }
                item = null
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when {
                // Each item start begins a new map, so no field carries over from one item to the
                // next.
                name == "item" -> item = HashMap()
                item == null -> Unit
                // Both enclosure and media content give the image URL. putIfAbsent keeps the first
                // one, so an enclosure that comes before a media:content wins.
                name == "enclosure" || name == "content" -> parser.getAttributeValue(null, "url")?.let { item.putIfAbsent("image", it) }
                // nextText consumes the category's text and end tag. A single category whose
                // trimmed text is free marks the item.
                name == "category" -> if (parser.nextText().trim() == "free") item["free"] = "free"
                // This branch must stay above the TEXTS branch. when takes the first match, and
                // description is also in TEXTS, so media:description would otherwise overwrite the
                // abstract.
                name == "description" && parser.namespace == MEDIA -> item["legend"] = parser.nextText().trim()
                // A later element with the same name overwrites an earlier one; for example, a
                // second title replaces the first.
                name in TEXTS -> item[name] = parser.nextText().trim()
            }
        }
        return items
    }

    /**
     * Finish
     */
    override fun finish() {

    }
}
