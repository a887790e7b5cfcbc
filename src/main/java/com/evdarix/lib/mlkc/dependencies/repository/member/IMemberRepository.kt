/*
 * Declares reactive access to the authenticated KCMember: a Maybe read, completables to set,
 * refresh or invalidate it, and a stream of connection changes.
 */
package com.evdarix.lib.mlkc.dependencies.repository.member

import com.evdarix.lib.mlkc.dependencies.repository.IRepository
import com.evdarix.lib.mlkc.model.KCMember

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

interface IMemberRepository : IRepository {

    // region IMemberRepository

    fun getAuthenticatedMember(): Maybe<KCMember>

    fun invalidate(): Completable

    fun observeOnConnectionChanges(): Observable<KCMember>

    fun refreshMember(): Completable

    /**
     * Unlike the other members, takes a nullable KCMember.
     */
    fun setAuthenticatedMember(member: KCMember?): Completable

    // endregion

}
