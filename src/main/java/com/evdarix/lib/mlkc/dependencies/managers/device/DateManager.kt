/*
 * Wraps java.util.Date creation and millisecond arithmetic; the helpers call getDateFromTimestamp
 * and getCurrentDate, so a subclass that overrides those changes every derived result.
 */
package com.evdarix.lib.mlkc.dependencies.managers.device

import java.util.Date

internal open class DateManager : IDateManager {

    // region IDateManager

    override fun getDateFromTimestamp(timeInMillis: Long): Date = Date(timeInMillis)

    override fun getTimestampFromDate(date: Date): Long = date.time

    override fun getCurrentDate(): Date = Date()

    override fun addDelta(date: Date, deltaInMillis: Long): Date = getDateFromTimestamp(date.time + deltaInMillis)

    override fun addDeltaToCurrentDate(deltaInMillis: Long): Date = addDelta(getCurrentDate(), deltaInMillis)

    /**
     * True when the second argument is later than the first, so isAfterCurrentDate(date) asks
     * whether date lies in the future.
     */
    override fun isAfter(date: Date, after: Date): Boolean = after.after(date)

    override fun isAfterCurrentDate(date: Date): Boolean = isAfter(getCurrentDate(), date)

    // endregion

}
