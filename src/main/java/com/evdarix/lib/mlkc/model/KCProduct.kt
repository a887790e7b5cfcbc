package com.evdarix.lib.mlkc.model

import io.realm.RealmObject

/**
 * A store product with the price the store gives for it.
 */
open class KCProduct : RealmObject() {

    var objectId: String? = null
    var identifier: String? = null
    var priceValue: Double? = null
    var localizedPrice: String? = null
}
