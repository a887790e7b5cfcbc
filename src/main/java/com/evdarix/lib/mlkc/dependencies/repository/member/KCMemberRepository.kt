package com.evdarix.lib.mlkc.dependencies.repository.member

import android.preference.PreferenceManager
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.dtos.MemberDto
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.Cryptography
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

/**
 * The member in Realm: one stored KCMember at most, the authenticated one. Signing in or out also
 * saves RSS_IS_LOGGED in the default SharedPreferences.
 */
class KCMemberRepository(private val kcContext: KCContext) : IMemberRepository {

    /**
     * Failure of member/login: [status] is the HTTP status, 0 when no answer came.
     */
    class LoginException(val status: Int, message: String?) : Exception(message)

    private val connectionChanges = PublishSubject.create<KCMember>()

    override fun getAuthenticatedMember(): Maybe<KCMember> = Maybe.fromCallable {
        Utils.getRealmInstance().use { realm ->
            realm.where(KCMember::class.java).equalTo("isAuthenticated", true).findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    override fun invalidate(): Completable = setAuthenticatedMember(null)

    /**
     * Emits the signed-in member, or an empty unauthenticated KCMember on sign-out.
     */
    override fun observeOnConnectionChanges(): Observable<KCMember> = connectionChanges

    /**
     * Signs in again with the stored password; completes at once when no member is signed in.
     */
    override fun refreshMember(): Completable = getAuthenticatedMember().flatMapCompletable {
        val password = Cryptography(kcContext.androidContext).decryptData(it.rawPassword ?: "")
        login(kcContext, it.email ?: "", password).flatMapCompletable(::setAuthenticatedMember)
    }

    override fun setAuthenticatedMember(member: KCMember?): Completable = Completable.fromAction {
        Utils.getRealmInstance().use {
            it.executeTransaction { realm ->
                realm.delete(KCMember::class.java)
                member?.let { realm.insert(it.apply { isAuthenticated = true }) }
            }
        }
        PreferenceManager.getDefaultSharedPreferences(kcContext.androidContext).edit()
            .putBoolean(KEY_RSS_IS_LOGGED, member != null).apply()
        connectionChanges.onNext(member ?: KCMember())
    }

    companion object {
        const val KEY_RSS_IS_LOGGED = "RSS_IS_LOGGED"

        /**
         * Checks the member on the server's member/login; emits it with its rights and the password
         * encrypted by Cryptography, else fails with a [LoginException].
         */
        fun login(kcContext: KCContext, email: String, password: String): Single<KCMember> = Single.create { emitter ->
            val request = KCAPIRequestOperation(kcContext, "member", "login")
            request.addParam("email", email)
            request.addParam("password", password)
            request.listener = object : KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {
                override fun onSuccess(operation: KCAPIRequestOperation?, response: KCAPIRequestOperation.Response?) {
                    try {
                        val dto = Gson().fromJson(response.toString(), MemberDto::class.java)
                        emitter.onSuccess(KCMember().apply {
                            mid = dto.mid
                            this.email = dto.email
                            rawPassword = Cryptography(kcContext.androidContext).encryptData(password)
                            rawRights = dto.rights
                        })
                    } catch (e: Exception) {
                        emitter.tryOnError(e)
                    }
                }

                override fun onFailure(operation: KCAPIRequestOperation?, error: KCBaseOperation.Error?) {
                    emitter.tryOnError(LoginException(request.status, error?.message))
                }
            }
            kcContext.enqueueOperation(request)
        }
    }
}
