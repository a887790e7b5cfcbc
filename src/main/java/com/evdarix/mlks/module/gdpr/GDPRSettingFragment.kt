/*
 * Shows the consent screen with analytics, ads, functioning and crash-report sections, each an
 * HTML description with a switch. onViewCreated first reads the kiosk title, a placeholder string
 * and the theme colour, and asks the presenter to fill its per-section API texts. Each section
 * then formats a string resource with that colour and name, swaps the placeholder for the
 * presenter's text and loads the stored preference into its switch. The ads and crash sections are
 * hidden when their presenter text is empty. Both buttons hand the choices to the presenter for
 * saving and then navigate back.
 */
package com.evdarix.mlks.module.gdpr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.base.KSFragment

class GDPRSettingFragment : KSFragment() {

    /**
     * The section updates and buttons read this presenter's API texts, which are filled only once
     * fillOtherApisText has run in onViewCreated.
     */
    val presenter = GdprSettingPresenter()

    private lateinit var preferencesManager: PreferencesManager
    lateinit var appName: String
    /**
     * Placeholder text that each formatted description searches for and replaces with the matching
     * presenter API text.
     */
    lateinit var otherAPis: String
    lateinit var mainColor: String

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_consent)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_setting_gdpr, container, false)
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appName = getRootActivity().appConfiguration.kioskTitle(requireContext())
        otherAPis = getString(R.string.gdpr_other_apis)

        // Reading a colour resource as a string can give an alpha-prefixed form; for example
        // "#FF336699" has nine characters, so substring(3, 9) gives "336699" and the result is
        // "#336699", a form the HTML font markup accepts.
        mainColor = getString(R.color.theme_main_tint_color)
        if (mainColor.length > 8) {
            mainColor = "#" + mainColor.substring(3, 9)
        }
        preferencesManager = (requireContext().applicationContext as KSApplication).dependencies.preferencesManager

        // This must come before the section updates below, because they read the API texts the
        // presenter fills here.
        presenter.fillOtherApisText(getRootActivity())

        // The header format takes the colour and app name twice, in that order.
        requireView().findViewById<TextView>(R.id.gdpr_header_description).text =
                Html.fromHtml(getString(R.string.gdpr_header, mainColor, appName, mainColor, appName))

        // Manage Switches Listener
        bindSwitchListeners()

        // Listeners are bound before the stored states are applied, so setting isChecked also
        // updates the label. CompoundButton only notifies on an actual change, so a switch that
        // loads as false keeps its layout text.
        updateAnalyticsSection()

        updateAdsSection()

        updateFunctioningSection()

        updateCrashSection()

        setupButtons()
    }

    fun bindSwitchListeners() {
        // One listener is shared by all four switches and labels the toggled button as authorized
        // or rejected.
        val switchTextListener = CompoundButton.OnCheckedChangeListener { toggleButton, isChecked ->
            toggleButton.text = if (isChecked) getString(R.string.gdpr_authorized_text)
            else getString(R.string.gdpr_rejected_text)
        }

        requireView().findViewById<SwitchCompat>(R.id.gdpr_crash_switch).setOnCheckedChangeListener(switchTextListener)
        requireView().findViewById<SwitchCompat>(R.id.gdpr_analytics_switch).setOnCheckedChangeListener(switchTextListener)
        requireView().findViewById<SwitchCompat>(R.id.gdpr_ads_switch).setOnCheckedChangeListener(switchTextListener)
        requireView().findViewById<SwitchCompat>(R.id.gdpr_functioning_switch).setOnCheckedChangeListener(switchTextListener)
    }

    fun updateAnalyticsSection() {
        // Analytics
        requireView().findViewById<TextView>(R.id.gdpr_analytics_description).text = Html.fromHtml(
            getString(R.string.gdpr_analytics_description,
                mainColor, appName,
                mainColor, appName,
                mainColor, appName).replace(otherAPis, presenter.analyticsAPI))
        // False is passed as the fallback, so analytics is off until a value has been stored.
        requireView().findViewById<SwitchCompat>(R.id.gdpr_analytics_switch).isChecked = preferencesManager.getSync(PreferencesManager.KEY.ANALYTICS_ENABLED, false)
    }

    fun updateAdsSection() {
        // An empty ads text hides the whole group, and the ads switch then keeps its layout state.
        if (presenter.adsAPI.isEmpty()) {
            requireView().findViewById<Group>(R.id.gdpr_ads_group).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.gdpr_ads_description).text =
                    Html.fromHtml(getString(R.string.gdpr_ads_description,
                                    mainColor, appName,
                                    mainColor, appName,
                                    mainColor, appName)
                    .replace(otherAPis, presenter.adsAPI))
            requireView().findViewById<SwitchCompat>(R.id.gdpr_ads_switch).isChecked = preferencesManager.getSync(PreferencesManager.KEY.ADS_ENABLED, false)
        }
    }

    fun updateFunctioningSection() {
        // This format takes one colour and name pair. No stored state is loaded for the
        // functioning switch.
        requireView().findViewById<TextView>(R.id.gdpr_functioning_description).text = Html.fromHtml(getString(R.string.gdpr_functioning_description,
                mainColor,
                appName)
                .replace(otherAPis, presenter.functioningAPI))
    }

    fun updateCrashSection() {
        if (presenter.crashReportsAPI.isEmpty()) {
            requireView().findViewById<Group>(R.id.gdpr_crash_group).visibility = View.GONE
        } else {
            // Visibility is set explicitly, not left to the layout default.
            requireView().findViewById<Group>(R.id.gdpr_crash_group).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.gdpr_crash_description).text = Html.fromHtml(getString(R.string.gdpr_crash_description, mainColor, appName)
                    .replace(otherAPis, presenter.crashReportsAPI))
            requireView().findViewById<SwitchCompat>(R.id.gdpr_crash_switch).isChecked = preferencesManager.getSync(PreferencesManager.KEY.CRASH_REPORT_ENABLED, false)
        }
    }

    fun setupButtons() {
        // Accept-all calls the presenter without switch values, then closes the screen through
        // onBackPressed.
        requireView().findViewById<TextView>(R.id.accept_all_button).setOnClickListener {
            presenter.saveGDPRSetting(getRootActivity(), preferencesManager)
            getRootActivity().onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.save_button).setOnClickListener {
            // Only the analytics, ads and crash switches are passed. A hidden ads or crash switch
            // still contributes its current state.
            presenter.saveGDPRSetting(getRootActivity(),
                    preferencesManager,
                    requireView().findViewById<SwitchCompat>(R.id.gdpr_analytics_switch).isChecked,
                    requireView().findViewById<SwitchCompat>(R.id.gdpr_ads_switch).isChecked,
                    requireView().findViewById<SwitchCompat>(R.id.gdpr_crash_switch).isChecked
            )
            getRootActivity().onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
