/*
 * Shows the configured kiosk title, the installed version name and a contact-support button. The
 * view is inflated in onCreateView and filled in onViewCreated, which reads the configuration
 * through rootActivity, so the fragment must be attached to a KSRootActivity by then.
 */
package com.evdarix.mlks.module.about

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.KSActionsUtils

/**
 * The app's name and version, with a contact-support button when a support address is set.
 */
class KSAboutFragment : KSFragment() {

    /**
     * Replaces the base class's null title with the localized about-menu label.
     */
    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_about)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // PackageInfo.versionName can be null, so an empty string is used and the version line
        // still formats.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        view.findViewById<TextView>(R.id.about_app_name).text = rootActivity.appConfiguration.kioskTitle(context)
        view.findViewById<TextView>(R.id.about_version).text = getString(R.string.about_version, version)
        val contactButton = view.findViewById<View>(R.id.about_contact_support_button)
        // GONE removes the button from the layout when aboutContactSupportReceiver returns null.
        // The listener below is still set, but a hidden button can't be tapped.
        contactButton.visibility = if (rootActivity.appConfiguration.aboutContactSupportReceiver() != null) View.VISIBLE else View.GONE
        contactButton.setOnClickListener { KSActionsUtils.sendSupportEmail(rootActivity, false, null) }
    }
}
