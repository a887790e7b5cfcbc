/*
 * Date arithmetic behind an interface: conversions between Date and epoch milliseconds, the
 * current date, offsets in milliseconds and ordering checks.
 */
package com.evdarix.lib.mlkc.dependencies.managers.device

import java.util.Date

interface IDateManager {

    fun getDateFromTimestamp(timeInMillis: Long): Date

    fun getTimestampFromDate(date: Date): Long

    fun getCurrentDate(): Date

    fun addDelta(date: Date, deltaInMillis: Long): Date

    fun addDeltaToCurrentDate(deltaInMillis: Long): Date

    fun isAfter(date: Date, after: Date): Boolean

    fun isAfterCurrentDate(date: Date): Boolean
}
