/*
 * Actions a screen starts from a KSRootActivity: a support mail and a member sign-in. loginMember
 * rejects a blank email with a toast. Otherwise it calls the server through
 * KCMemberRepository.login and hands the returned member to the app's repository to store as
 * authenticated. It then shows success or a status-based error as a toast on the main thread.
 */
package com.evdarix.mlks.utils

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.evdarix.lib.mlkc.dependencies.repository.member.KCMemberRepository
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import io.reactivex.android.schedulers.AndroidSchedulers

object KSActionsUtils {

    /**
     * Opens a mail to the support address of the configuration.
     */
    fun sendSupportEmail(rootActivity: KSRootActivity, isInBottomMenu: Boolean, subject: String?) {
        // With no configured receiver the method returns and no mail app opens.
        val receiver = rootActivity.appConfiguration.aboutContactSupportReceiver() ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$receiver"))
        // A null subject falls back to the default support subject string.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject ?: rootActivity.getString(R.string.support_email_subject))
        rootActivity.startActivity(intent)
    }

    /**
     * Signs the member in on the server, stores and authenticates it, and tells the result.
     */
    fun loginMember(rootActivity: KSRootActivity, email: String, password: String) {
        // Only the email is checked here; a blank password still goes to the server.
        if (email.isBlank()) {
            Toast.makeText(rootActivity, R.string.login_error_empty_mail, Toast.LENGTH_LONG).show()
            return
        }
        // A null repository ends the call silently, with no request and no toast.
        val repository = (rootActivity.application as KSApplication).dependencies.memberRepository ?: return
        KCMemberRepository.login(rootActivity.kcContext, email, password)
            .flatMapCompletable(repository::setAuthenticatedMember)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Toast.makeText(rootActivity, rootActivity.getString(R.string.login_success, email), Toast.LENGTH_LONG).show()
            }, {
                // For example, a 403 gives the refused message, while a 400 reuses the empty-mail
                // message. A 500, or an error that isn't a LoginException (so status is null),
                // gives the network message.
                val message = when ((it as? KCMemberRepository.LoginException)?.status) {
                    400 -> R.string.login_error_empty_mail
                    in 401..499 -> R.string.login_error_refused
                    else -> R.string.login_error_network
                }
                Toast.makeText(rootActivity, message, Toast.LENGTH_LONG).show()
            })
    }
}
