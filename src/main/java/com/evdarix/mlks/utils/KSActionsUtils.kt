package com.evdarix.mlks.utils

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity

object KSActionsUtils {

    /**
     * Opens a mail to the support address of the configuration.
     */
    fun sendSupportEmail(rootActivity: KSRootActivity, isInBottomMenu: Boolean, subject: String?) {
        val receiver = rootActivity.appConfiguration.aboutContactSupportReceiver() ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$receiver"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject ?: rootActivity.getString(R.string.support_email_subject))
        rootActivity.startActivity(intent)
    }

    fun loginMember(rootActivity: KSRootActivity, email: String, password: String) {
        if (email.isBlank()) {
            Toast.makeText(rootActivity, R.string.login_error_empty_mail, Toast.LENGTH_LONG).show()
        }
    }
}
