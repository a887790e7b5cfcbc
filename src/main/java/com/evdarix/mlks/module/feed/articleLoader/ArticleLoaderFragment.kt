/*
 * Shows a loading screen that fetches one article by id and then hands off to the article screen.
 * The fragment builds its ArticleLoaderPresenter in onViewCreated, passing itself as both view and
 * navigation, and forwards each lifecycle callback to it. The presenter drives the progress bar
 * and error views through this fragment and calls goToArticle when the article arrives.
 */
package com.evdarix.mlks.module.feed.articleLoader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment

class ArticleLoaderFragment : KSFragment(), ArticleLoaderContract.View, ArticleLoaderContract.Navigation {

    /**
     * Assigned in onViewCreated, so lifecycle callbacks that run after it, such as onStart, depend
     * on that having happened first.
     */
    lateinit var mPresenter : ArticleLoaderContract.Presenter

    private lateinit var mProgressBar: ProgressBar
    private lateinit var mErrorMessage: TextView
    private lateinit var mErrorButton: Button

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.article_loading_title)
    /**
     * Navigation callback that opens the article screen for the loaded id through the hosting
     * activity.
     */
    override fun goToArticle(articleId: String) {
        rootActivity.goToArticle(false, articleId)
    }

    override fun hideError() {
        mErrorMessage.visibility = View.GONE
        mErrorButton.visibility = View.GONE
    }

    override fun hideLoading() {
        mProgressBar.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.article_loader_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter.onViewDestroyed()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onViewPaused()
    }

    override fun onResume() {
        super.onResume()
        mPresenter.onViewResumed()
    }

    override fun onStart() {
        super.onStart()
        mPresenter.onViewStarted()
    }

    override fun onStop() {
        super.onStop()
        mPresenter.onViewStopped()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dependencies = (rootActivity.application as KSApplication).dependencies
        // Throws if the fragment was not created through newInstance, because the id is read with
        // a non-null assertion.
        val articleId = requireArguments().getString(ARTICLE_MID)!!
        val interactor = ArticleInteractor(dependencies.articlesManager!!)

        mPresenter = ArticleLoaderPresenter(this, this, interactor, articleId)

        mProgressBar = view.findViewById(R.id.article_loading_progress_bar)
        mErrorMessage = view.findViewById(R.id.article_loading_error_message_text_view)
        mErrorButton  = view.findViewById(R.id.article_loading_error_message_button)

        mErrorButton.setOnClickListener { mPresenter.onRetryClicked() }

        // Called only after the views are looked up, because the presenter immediately hides the
        // error and loading views, which would fail on unset lateinit fields.
        mPresenter.onViewCreated()
    }

    override fun showErrorMessage(messageResId: Int, withRetryButton: Boolean) {
        mErrorMessage.setText(messageResId)
        mErrorMessage.visibility = View.VISIBLE
        // The retry button appears only when withRetryButton is true, and tapping it calls
        // onRetryClicked on the presenter.
        mErrorButton.visibility = if(withRetryButton) View.VISIBLE else View.GONE
    }

    override fun showLoading() {
        mProgressBar.visibility = View.VISIBLE
    }
    companion object {
        private const val ARTICLE_MID : String = "ARTICLE_MID"
        /**
         * Stores the id under ARTICLE_MID so onViewCreated can read it back from the arguments.
         */
        fun newInstance(articleId: String): ArticleLoaderFragment {
            val fragment = ArticleLoaderFragment()
            val args = Bundle()
            args.putString(ARTICLE_MID, articleId)
            fragment.arguments = args
            return fragment
        }

    }
}
