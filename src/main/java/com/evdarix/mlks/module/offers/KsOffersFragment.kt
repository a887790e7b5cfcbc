/*
 * Shows a subscription offers screen: an issue cover over a blurred copy of itself, one main
 * offer, a two-column grid of the other offers, marketing items and legal links. onViewCreated
 * creates a KSOffersPresenter and calls loadData. fillViews then reads the presenter's kcIssue,
 * kcTerms and versionsByKCTerm, so it only has content to show once loading has filled them.
 * setupSubscriptions must run before bindMainSubscription because it writes sortedTerms, whose
 * first entry is the main offer. Every subscribe button, on the main card or in the grid, goes
 * through purchase().
 */
package com.evdarix.mlks.module.offers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.model.legal.ILegalConfiguration
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.ui.form.KSButtonPrimary
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.offers.includedtitles.OffersIncludedTitlesFragment
import com.evdarix.mlks.module.offers.recycler.MarketingOffersAdapter
import com.evdarix.mlks.module.offers.recycler.SubscriptionsAdapter
import com.evdarix.mlks.utils.GDPRUtils
import com.evdarix.mlks.utils.SingleLiveEvent
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.ColorFilterTransformation

class KsOffersFragment : KSFragment(), KsOffersViewListener {

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: KSOffersPresenter

    /**
     * The grid adapter posts the clicked view with its term here, and the observer in
     * setupSubscriptions dispatches on the view's id.
     */
    private val termClickEvent = SingleLiveEvent<kotlin.Pair<View, KCTerm>>()
    /**
     * Stays null until setupSubscriptions sees non-null kcTerms; index 0 feeds the main card and
     * the rest feed the grid.
     */
    private var sortedTerms: List<KCTerm>? = null

    private fun loadBlurredCover() {
        // Without an issue no cover is loaded, and the main offer group and its included-titles
        // link are hidden.
        if (presenter.kcIssue == null) {
            requireView().findViewById<Group>(R.id.main_subscription_group_ids).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.main_subscription_included_titles).visibility = View.GONE
        } else {
            // Blurs the cover and lays a partly transparent black filter over it, so it works as a
            // dim backdrop.
            val glideOptions = RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transforms(BlurTransformation(35, 7), ColorFilterTransformation(0x44000000))
            val options = RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            // The same cover is requested twice, blurred for the background and plain for
            // imageCover; both requests cache on disk with the same strategy.
            Glide
                .with(rootActivity)
                .load(KCIssue.cover(presenter.kcIssue!!))
                .apply(glideOptions)
                .into(requireView().findViewById<AppCompatImageView>(R.id.blurred_back_image_view))
            Glide
                .with(rootActivity)
                .load(KCIssue.cover(presenter.kcIssue!!))
                .apply(options)
                .into(requireView().findViewById<AppCompatImageView>(R.id.imageCover))
        }
    }

    private fun setupSubscriptions() {
        // When kcTerms is null, sortedTerms and the grid's visibility are left as they were.
        presenter.kcTerms?.let { kcTerms ->
            sortedTerms = if (rootActivity.appConfiguration.sortOffersAsc()) {
                // sortedBy puts null keys first. Prices 9.99, null, 4.99 sort to [null, 4.99,
                // 9.99], so a term without a product becomes the main offer. When reversed they
                // become [9.99, 4.99, null].
                kcTerms.sortedBy { KCTerm.getProduct(it)?.priceValue }
            } else {
                kcTerms.sortedBy { KCTerm.getProduct(it)?.priceValue }.reversed()
            }

            // With exactly one term the grid is hidden and that term only appears on the main
            // card.
            if (sortedTerms!!.size > 1) {
                requireView().findViewById<RecyclerView>(R.id.subscription_recycler).visibility = View.VISIBLE

                val adapter = SubscriptionsAdapter(
                    termClickEvent,
                    presenter.versionsByKCTerm
                )

                requireView().findViewById<RecyclerView>(R.id.subscription_recycler).layoutManager = GridLayoutManager(context, 2)
                // Skips index 0, which bindMainSubscription shows; four sorted terms put three in
                // the grid.
                adapter.terms = sortedTerms!!.subList(1, sortedTerms!!.size)

                requireView().findViewById<RecyclerView>(R.id.subscription_recycler).adapter = adapter
                termClickEvent.observeSingle(viewLifecycleOwner, Observer {
                    when (it.first.id) {
                        R.id.subscription_subscribe_button -> {
                            purchase(it.second)
                        }
                        R.id.subscription_included_titles -> {
                            // A term with no entry in versionsByKCTerm opens the included titles
                            // screen with an empty list.
                            val versions = presenter.versionsByKCTerm[it.second.mid]
                            rootActivity.pushFragmentToBackStack(
                                OffersIncludedTitlesFragment.newInstance(
                                    it.second, versions ?: arrayListOf<KCVersion>()
                                )
                            )
                        }
                    }
                })
            } else {
                requireView().findViewById<RecyclerView>(R.id.subscription_recycler).visibility = View.GONE
            }
        }
    }

    private fun bindMainSubscription() {
        sortedTerms?.let { kcTerms ->
            if (kcTerms.isNotEmpty()) {
                val term = kcTerms[0]
                val versions = presenter.versionsByKCTerm[term.mid]

                requireView().findViewById<TextView>(R.id.main_subscription_title).text = term.name
                val product = KCTerm.getProduct(term)
                // The price is null when the term has no product.
                requireView().findViewById<TextView>(R.id.main_subscription_price).text = product?.localizedPrice

                requireView().findViewById<KSButtonPrimary>(R.id.main_subscribe_button).setOnClickListener {
                    purchase(term)
                }

                // The link is only made visible with more than one version; it is never hidden
                // here, so otherwise it keeps its earlier visibility.
                if (versions != null && versions.size > 1) {
                    requireView().findViewById<TextView>(R.id.main_subscription_included_titles).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.main_subscription_included_titles).setOnClickListener {
                        rootActivity.pushFragmentToBackStack(
                            OffersIncludedTitlesFragment.newInstance(term, versions)
                        )
                    }
                }
            }
        }
    }

    /**
     * Asks the store for the term; the user is told when the purchase did not go through.
     */
    private fun purchase(term: KCTerm) {
        // rootActivity is read once so the purchase callback uses this same activity.
        val activity = rootActivity
        // Only a failed purchase is reported, and the Toast is posted to the UI thread because the
        // callback may run elsewhere.
        KCTerm.purchase(activity.kcContext, term) { paid ->
            if (!paid) activity.runOnUiThread {
                Toast.makeText(activity, R.string.offers_purchase_not_completed, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupMarketingOffers() {
        requireView().findViewById<RecyclerView>(R.id.marketing_offer_recycler).layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.marketing_offer_recycler).adapter =
            MarketingOffersAdapter(rootActivity.appConfiguration.marketingOffersItems(context))
    }

    /****************************************************************************************
     * Term & privacy policy
     ***************************************************************************************/

    private fun setupLegalLinks() {
        // If no legal URL is configured, the whole button group is hidden and neither button is
        // set up.
        val legalConfiguration = mConfiguration.getLegalConfiguration()

        if (!legalConfiguration.hasAtLeastOneLink()) {
            requireView().findViewById<LinearLayout>(R.id.offers_legal_button_group).visibility = View.GONE
            return
        }

        setupPrivacyButton(legalConfiguration)
        setupTermsButton(legalConfiguration)
    }

    private fun setupPrivacyButton(configuration: ILegalConfiguration) {
        // A null or empty privacy URL hides the button; otherwise a click asks the root activity,
        // if it is present, to open the privacy policy entry.
        if (configuration.privacyPolicyUrl().isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.privacy_button).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.privacy_button).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.privacy_button).setOnClickListener {
                mRootActivity?.onDisplayMenuAsked(KSMenuTypeItem.PRIVACY_POLICY)
            }
        }
    }

    private fun setupTermsButton(configuration: ILegalConfiguration) {
        // Only one terms button exists, so terms of sale wins over legal notice. Entries whose URL
        // (extra) is null or empty are dropped. With an empty terms-of-sale URL and a set legal
        // notice URL, the button shows the legal notice title.
        val items = listOf(
            KSMenuItem(
                KSMenuTypeItem.TERMS_OF_SALE,
                0,
                configuration.termsOfSaleUrl(),
                R.string.home_menu_terms_of_sale
            ),
            KSMenuItem(
                KSMenuTypeItem.LEGAL_NOTICE,
                0,
                configuration.legalNoticeUrl() ,
                R.string.home_menu_legal_notice
            )
        ).filter { !it.extra.isNullOrEmpty() }

        if (items.isEmpty()) {
            requireView().findViewById<TextView>(R.id.terms_button).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.terms_button).visibility = View.VISIBLE
            val item = items.first()

            // Both candidate items above are built with a title resource, so the non-null
            // assertion holds.
            requireView().findViewById<TextView>(R.id.terms_button).setText(item.titleResId!!)
            requireView().findViewById<TextView>(R.id.terms_button).setOnClickListener {
                mRootActivity?.onDisplayMenuAsked(item.type)
            }
        }
    }

    /****************************************************************************************
     * Init
     ***************************************************************************************/

    override fun getTitle(context: Context): String? {
        return context.getString(R.string.offers_title)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class's returned view is discarded; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_offers, container, false)
    }

    override fun fillViews() {
        // The issues fetched for the presenter can arrive after the view is gone.
        if (view == null) return
        // The spinner is hidden only once data is being bound.
        view?.findViewById<FrameLayout>(R.id.progress_layout)?.visibility = View.GONE

        loadBlurredCover()
        setupSubscriptions()
        bindMainSubscription()
        setupMarketingOffers()
    }

    /**
     * The GDPR banner added in onViewCreated is removed before the base class tears the view down.
     */
    override fun onDestroyView() {
        // Removes what onViewCreated added to the same parent. The view has already left it here,
        // so the container is found by this fragment's id (the container's).
        rootActivity.findViewById<ViewGroup>(id)?.let { GDPRUtils.removeView(it) }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner is added only when the view already sits in a ViewGroup parent, the container
        // that onDestroyView later looks up by id.
        if (view.parent is ViewGroup) {
            GDPRUtils.addGDPRBanner(rootActivity, view.parent as ViewGroup)
        }

        // A fresh presenter and load are made for each new view, so data is fetched again after
        // the view is recreated.
        presenter = KSOffersPresenter(rootActivity.kcContext, this)
        presenter.loadData()

        // Legal links depend only on configuration, not on loaded data, so they are set up right
        // away instead of in fillViews.
        setupLegalLinks()
    }
}
