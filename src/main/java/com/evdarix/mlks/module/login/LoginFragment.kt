/*
 * Hosts the login screen as a fragment that renders a list of login rows and carries out the
 * actions a LoginPresenter asks for. onViewCreated builds the presenter with its five interactors
 * and lets it push rows into showLogin, which maps each model to adapter row data; the other
 * lifecycle callbacks are forwarded to the presenter. Restoring purchases registers a listener on
 * kcContext, then starts a device-id update from the Google account, and the restore runs when
 * that update finishes; onStop unregisters the listener.
 */
package com.evdarix.mlks.module.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.login.interactors.LoginCouponInteractor
import com.evdarix.mlks.module.login.interactors.LoginExternalInteractor
import com.evdarix.mlks.module.login.interactors.LoginGoogleInteractor
import com.evdarix.mlks.module.login.interactors.LoginMailInteractor
import com.evdarix.mlks.module.login.interactors.LoginSupportInteractor
import com.evdarix.mlks.module.login.items.LoginAdapter
import com.evdarix.mlks.module.login.items.LoginLinkItem
import com.evdarix.mlks.module.login.items.LoginMailItem
import com.evdarix.mlks.module.login.items.LoginSectionItem
import com.evdarix.mlks.module.login.models.LoginItemModel
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginMailItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel
import com.evdarix.mlks.utils.KSActionsUtils
import com.evdarix.mlks.utils.RestoreUtils

class LoginFragment : KSFragment(), LoginContract.View {

    companion object {
        fun newInstance(): LoginFragment = LoginFragment()
    }

    /**
     * Set in initPresenter during onViewCreated, which runs before onStart, onResume and the other
     * forwarded callbacks, so the lateinit is filled by the time they use it.
     */
    private lateinit var presenter: LoginContract.Presenter

    private lateinit var recyclerView: RecyclerView

    /**
     * Only a successful device-id update starts the purchase restore; the start and failure
     * notices do nothing. restorePurchase registers it and onStop removes it.
     */
    private val updateDeviceListener =
        object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {

            override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                RestoreUtils.restore(rootActivity, rootActivity.kcContext.purchaseManager)
            }

            override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                // nothing to do
            }

            override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                // nothing to do
            }
        }

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.ks_account_title)

    override fun goToMailClient() {
        KSActionsUtils.sendSupportEmail(rootActivity, false, null)
    }

    override fun goToUrl(url: String) {
        rootActivity.openUrl(false, url)
    }

    override fun hideKeyboard() {
        // The nullable cast means a missing service just skips hiding, and hiding happens only
        // while the view is attached and has a window token.
        val inputManager = rootActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        view?.rootView?.windowToken?.let { inputManager?.hideSoftInputFromWindow(it, 0) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        // recyclerView is lateinit and set here, so showLogin works only after onCreateView; the
        // presenter's first showLogin comes from onViewCreated, which follows this.
        recyclerView = view.findViewById(R.id.account_fragment_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        presenter.onViewDestroyed()
    }

    override fun onPause() {
        super.onPause()

        presenter.onViewPaused()
    }

    override fun onResume() {
        super.onResume()

        presenter.onViewResumed()
    }

    override fun onStart() {
        super.onStart()

        presenter.onViewStarted()
    }

    override fun onStop() {
        super.onStop()

        // Unregisters the listener that restorePurchase added, so it is not kept registered past
        // onStop.
        rootActivity.kcContext.removeListener(updateDeviceListener)
        presenter.onViewStopped()
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter must exist before onViewCreated is forwarded, because that call makes it
        // build and show the rows.
        initPresenter()

        presenter.onViewCreated()
    }

    override fun restorePurchase() {
        // The listener is registered before the update starts so its completion callback can run
        // RestoreUtils.restore.
        rootActivity.kcContext.addListener(updateDeviceListener)
        showAccountSelection()
    }

    override fun showAccountSelection() {
        rootActivity.kcContext.updateDeviceIdFromGoogleAccount()
    }

    override fun showLogin(loginItemsModels: List<LoginItemModel>) {
        // Each model subtype maps to its row data, keeping the list order; any other
        // LoginItemModel subtype throws, so every subtype the presenter emits needs a branch here.
        val items = loginItemsModels.map {
            when (it) {
                is LoginLinkItemModel ->
                    LoginLinkItem.Data(
                            it.description,
                            it.buttonText,
                            it.buttonClickListener)
                is LoginMailItemModel ->
                    LoginMailItem.Data(
                            it.isPasswordEnabled,
                            it.isResetPasswordEnabled,
                            it.loginClickListener,
                            it.resetPasswordClickListener)
                is LoginSectionItemModel ->
                    LoginSectionItem.Data(it.title)
                else ->
                    throw RuntimeException("showLogin: error: item not recognized: ${it::class.java}")
            }
        }
        // Each call installs a fresh adapter, replacing whatever list was shown before.
        recyclerView.adapter = LoginAdapter(items)
    }

    private fun initPresenter() {
        // Reads the shared appConfiguration from the application object; the cast throws if the
        // application is not a KSApplication.
        val configuration = (requireContext().applicationContext as KSApplication).appConfiguration
        presenter = LoginPresenter(
                this,
                LoginCouponInteractor(requireContext(), configuration),
                LoginExternalInteractor(requireContext(), configuration),
                LoginGoogleInteractor(requireContext(), rootActivity, configuration),
                LoginMailInteractor(rootActivity, configuration),
                LoginSupportInteractor(requireContext(), configuration),
        )
    }

}
