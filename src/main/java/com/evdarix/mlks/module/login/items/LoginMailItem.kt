/*
 * Shows the email login form row. The bound Data decides whether the password field and the
 * reset-password button appear. Both buttons read the fields' current text only when they are
 * clicked and hand it to the Data's callbacks.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evdarix.mlks.R

class LoginMailItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    class Data(
            val isPasswordEnabled: Boolean,
            val isResetPasswordVisible: Boolean,
            val loginClickListener: ((email: String, password: String) -> Unit),
            val resetPasswordClickListener: ((email: String) -> Unit)?
    ) : LoginAdapter.ItemData(R.layout.login_mail_view)

    private val emailEdit: EditText = itemView.findViewById(R.id.login_mail_email_edit_text)
    private val passwordEdit: EditText = itemView.findViewById(R.id.login_mail_password_edit_text)
    private val submitButton: Button = itemView.findViewById(R.id.login_mail_submit_button)
    private val resetPasswordButton: Button = itemView.findViewById(R.id.login_mail_reset_password_button)

    override fun bind(data: LoginAdapter.ItemData) {
        val mailData = data as Data

        // edit texts
        passwordEdit.visibility = if (mailData.isPasswordEnabled) View.VISIBLE else View.GONE

        // button
        submitButton.setOnClickListener {
            val email = emailEdit.text.toString()
            // With the password disabled, the hidden field is ignored and an empty string is sent,
            // even if the field holds text.
            val password = if (mailData.isPasswordEnabled) passwordEdit.text.toString() else ""
            mailData.loginClickListener.invoke(email, password)
        }
        if (mailData.isResetPasswordVisible) {
            resetPasswordButton.visibility = View.VISIBLE
            resetPasswordButton.setOnClickListener {
                val email = emailEdit.text.toString()
                // When the reset callback is null, the tap does nothing even though the button is
                // showing.
                mailData.resetPasswordClickListener?.invoke(email)
            }
        } else resetPasswordButton.visibility = View.GONE
    }
}
