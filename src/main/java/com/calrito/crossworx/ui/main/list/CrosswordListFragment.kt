/*
 * Shows a three-column grid of crosswords of one type for a chosen date range and loads them
 * through DataSyncHelper sync strategies. The range comes from a spinner whose first item is a
 * "latest" range ending now, followed by one item per calendar month back to the first published
 * date. Every load goes through syncData, which subscribes to a Single, keeps its Disposable in
 * syncs and switches the progress, empty and error views through the show and hide helpers.
 * Failures choose another sync type and subscribe again. isRunningFullSync keeps onResume from
 * starting a LOCAL_SYNC while a login-driven sync is still pending.
 */
package com.calrito.crossworx.ui.main.list

import android.accounts.NetworkErrorException
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrito.crossworx.R
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.data.CrosswordsLoadingItem
import com.calrito.crossworx.net.DataSyncHelper
import com.calrito.crossworx.net.GetCrosswordHttpException
import com.calrito.crossworx.net.PostToServerHttpException
import com.calrito.crossworx.playgames.GamesCallback
import com.calrito.crossworx.ui.LOG_TAG
import com.calrito.crossworx.ui.main.MainActivity
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.isDeviceOnline
import com.calrito.crossworx.util.sendAnalyticsOnDeviceOffline
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jaredrummler.materialspinner.MaterialSpinner
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import retrofit2.HttpException

class CrosswordListFragment : Fragment() {

    private lateinit var crosswordType: CrosswordType
    private lateinit var selectedTimeRange: SpinnerItem
    internal lateinit var crosswordAdapter: CrosswordAdapter
    /**
     * Set true by loginGoogleAndSyncData and set false when any sync ends, whether it succeeds or
     * fails.
     */
    internal var isRunningFullSync = false
    /**
     * Holds every sync subscription. clear() disposes them, so results that arrive later never
     * reach the adapter.
     */
    private val syncs = CompositeDisposable()

    /**
     * Lazy, so requireContext is only called on first use, when the fragment is already attached.
     */
    private val dataSyncHelper by lazy {
        DataSyncHelper.getInstance(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without the arguments that newInstance sets.
        crosswordType = requireArguments().getSerializable(EXTRA_CROSSWORD_TYPE) as CrosswordType
        // Must follow the crosswordType assignment, because getFirstSpinnerItem reads it to pick
        // the range length.
        selectedTimeRange = getFirstSpinnerItem()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_crossword_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        crosswordAdapter = CrosswordAdapter(parentActivity())
        // Stable ids must be enabled before the adapter is set on the RecyclerView below, or
        // RecyclerView throws.
        crosswordAdapter.setHasStableIds(true)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragment_crossword_list_recyclerview)
        with(recyclerView) {
            layoutManager = GridLayoutManager(context, 3)
            adapter = crosswordAdapter
            addItemDecoration(ItemOffsetDecoration(requireContext(), R.dimen.list_item_offset))
            val fadeInAnimator = FadeInAnimator()
            // Newly added items fade in over 250 ms.
            fadeInAnimator.addDuration = 250
            itemAnimator = fadeInAnimator
        }

        // Index 0 is a fresh "latest" item equal in range to the one built in onCreate, so the
        // spinner matches selectedTimeRange.
        requireView().findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner)
            .setItems(createSpinnerList())
        requireView().findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner)
            .setOnItemSelectedListener { _, _, _, item ->
                // The earlier range's sync is dropped, so its crosswords do not reach the new list.
                syncs.clear()
                crosswordAdapter.clear()
                selectedTimeRange = item as SpinnerItem
                loginGoogleAndSyncData(selectedTimeRange.getStart(), selectedTimeRange.getEnd())
            }

        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_crossword_list_refresh).setOnRefreshListener {
            // The list is rebuilt so the "latest" item's end moves to the current time, and the
            // same index is selected again. Unlike a spinner selection, the adapter is not cleared
            // and forceLoad is true.
            val selectedIndex = requireView().findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner).selectedIndex
            requireView().findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner)
                .setItems(createSpinnerList())
            requireView().findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner).selectedIndex = selectedIndex
            selectedTimeRange = requireView().findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner)
                .getItems<SpinnerItem>()[selectedIndex]
            loginGoogleAndSyncData(selectedTimeRange.getStart(), selectedTimeRange.getEnd(), true)
        }

        // Being offline only shows a snackbar and sends analytics; the load below still starts.
        if (!context.isDeviceOnline()) {
            val container = requireActivity().window.decorView.findViewById<View>(android.R.id.content)
            context?.sendAnalyticsOnDeviceOffline()
            Snackbar.make(container, R.string.no_internet_snackbar, Snackbar.LENGTH_LONG).show()
        }

        loginGoogleAndSyncData(selectedTimeRange.getStart(), selectedTimeRange.getEnd())
    }

    override fun onResume() {
        super.onResume()
        // On the first resume this is skipped, because onViewCreated has just set
        // isRunningFullSync through loginGoogleAndSyncData.
        if (!isRunningFullSync) {
            syncData(selectedTimeRange.getStart(), selectedTimeRange.getEnd(), DataSyncHelper.LOCAL_SYNC)
        }
    }

    override fun onDestroyView() {
        // Syncs still running would otherwise report to the view that is gone.
        syncs.clear()
        super.onDestroyView()
    }

    /**
     * Marks a full sync as running until onSuccess or onError clears it, so onResume does not
     * start a second LOCAL_SYNC on top of this one.
     */
    private fun loginGoogleAndSyncData(start: String, end: String, forceLoad: Boolean = false) {
        Log.i(LOG_TAG, "#### STARTING SYNC ####")
        isRunningFullSync = true
        context?.let {
            // With no stored session an auth code is fetched first; FULL_SYNC runs with it,
            // CROSSWORD_SYNC without it if fetching fails.
            if (SharedPrefUtil.getSessionId(it).isNullOrBlank()) {
                parentActivity().getGoogleServerAuthToken(object : GamesCallback {
                    override fun onSuccess(serverAuthCode: String) {
                        syncData(start, end, DataSyncHelper.FULL_SYNC, serverAuthCode, forceLoad)
                    }

                    override fun onFailure() {
                        syncData(start, end, DataSyncHelper.CROSSWORD_SYNC, null, forceLoad)
                    }
                })
            } else {
                syncData(start, end, DataSyncHelper.FULL_SYNC, forceLoad = forceLoad)
            }
        }
    }

    /**
     * Builds the Single from the stored session id, the optional auth code, the activity's cache
     * minutes and forceLoad. The retries below call this again without forceLoad or an auth code,
     * so they fall back to the defaults false and null.
     */
    private fun syncData(start: String, end: String, syncType: Int, serverAuthCode: String? = null, forceLoad: Boolean = false) {
        context?.let { context ->
            dataSyncHelper.getSyncStrategy(crosswordType, start, end, SharedPrefUtil.getSessionId(context),
                    serverAuthCode, syncType, parentActivity().crosswordCacheMinutes, forceLoad).subscribe(object: SingleObserver<CrosswordsLoadingItem> {
                override fun onSubscribe(d: Disposable) {
                    // Added to syncs first, so clearing syncs during the request disposes this
                    // subscription too.
                    syncs.add(d)
                    hideError()
                    showProgress()
                }

                override fun onSuccess(item: CrosswordsLoadingItem) {
                    // Crosswords are appended to the adapter, not swapped in, so earlier results
                    // stay until the adapter is cleared.
                    val (progress, crosswords) = item

                    if (crosswords.isNotEmpty()) {
                        crosswordAdapter.addItems(crosswords, progress)
                    } else {
                        // Shows the empty view only if the adapter still holds no items.
                        showNoCrosswords()
                    }

                    hideProgress()
                    isRunningFullSync = false
                    Log.i(LOG_TAG, "#### FINISHED SYNC ####")
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Every failure is recorded before a fallback is chosen, so chained retries
                    // record each failure in turn.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    isRunningFullSync = false

                    when (e) {
                        is PostToServerHttpException -> {
                            when (e.code) {
                                401 -> {
                                    // With the session deleted, loginGoogleAndSyncData takes the
                                    // path that fetches a new auth code before it runs FULL_SYNC.
                                    SharedPrefUtil.deleteSessionId(context)
                                    loginGoogleAndSyncData(start, end)
                                }
                                // 403 and every other post failure fall back to CROSSWORD_SYNC, the
                                // same path taken when the Google auth token cannot be obtained.
                                403 -> {
                                    syncData(start, end, DataSyncHelper.CROSSWORD_SYNC)
                                }
                                else -> {
                                    syncData(start, end, DataSyncHelper.CROSSWORD_SYNC)
                                }
                            }
                        }
                        is GetCrosswordHttpException, is IOException, is SocketTimeoutException,
                        is NetworkErrorException, is HttpException -> {
                            // Network and crossword-fetch failures retry with LOCAL_SYNC, the
                            // same type onResume uses; each retry re-enters onSubscribe, so the
                            // progress view stays up while it runs.
                            syncData(start, end, DataSyncHelper.LOCAL_SYNC)
                        }
                        else -> {
                            // Only errors outside the listed types end the chain and show the
                            // error state.
                            hideProgress()
                            showError()
                        }
                    }
                }
            })
        }
    }

    /**
     * Each month item spans the first to the last day of that month, at the current UTC time of
     * day. For example, if the first published date is the 10th of the month two before the
     * current one, the loop adds the current month, the previous month and that month. It then
     * stops, because the last day of the month before that is earlier than the published date.
     */
    private fun createSpinnerList(): List<SpinnerItem> {
        val list = mutableListOf(getFirstSpinnerItem())
        val firstPublishedDate = LanguageMediator.getFirstPublishedDate(context)
        // The published date must be in yyyy-MM-dd form. Parsed in UTC, it becomes midnight UTC of
        // that day.
        val lastMonthDate = setUtc(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).parse(firstPublishedDate)
        val calendar = Calendar.getInstance(TIMEZONE_UTC)

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))

        while (calendar.time > lastMonthDate) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
            val start = calendar.time
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val end = calendar.time

            list.add(SpinnerItem(start, end))
            // Stepping back a month from the last day clamps the day to the end of the shorter
            // month, so the loop condition compares the last day of the earlier month.
            calendar.add(Calendar.MONTH, -1)
        }

        return list
    }

    /**
     * The "latest" range ends now and starts 6 months back for CRYPTIC and 1 month back for every
     * other type, both in UTC.
     */
    private fun getFirstSpinnerItem(): SpinnerItem {
        val calendar = Calendar.getInstance(TIMEZONE_UTC)
        val end = calendar.time
        calendar.add(Calendar.MONTH, if (crosswordType == CrosswordType.CRYPTIC) { -CRYPTIC_LATEST_FROM_MONTHS } else -1)
        val start = calendar.time
        return SpinnerItem(start, end, R.string.crossword_filter_latest)
    }

    /**
     * Inner, so toString can resolve the string resource. An item with a name shows that resource,
     * and an item without one shows the month and year of its start.
     */
    private inner class SpinnerItem(private val start: Date, private val end: Date,
                                    private val name: Int? = null) {

        private val dateFormat = setUtc(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        private val dateFormatMonth = setUtc(SimpleDateFormat("MMM yyyy", Locale.getDefault()))

        override fun toString(): String {
            return name?.let { getString(it) } ?: dateFormatMonth.format(start)
        }

        /**
         * getStart and getEnd give UTC yyyy-MM-dd strings, the form that the sync calls receive.
         */
        fun getStart(): String {
            return dateFormat.format(start)
        }

        fun getEnd(): String {
            return dateFormat.format(end)
        }
    }

    internal fun showProgress() {
        // The full-screen progress view appears only for an empty list that is not already showing
        // the swipe indicator. A missing refresh layout counts as refreshing.
        if (crosswordAdapter.itemCount == 0
            && !(requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_crossword_list_refresh)?.isRefreshing ?: true)) {
            requireView().findViewById<LinearLayout>(R.id.fragment_crossword_list_progress)?.visibility = View.VISIBLE
        }
        hideError()
    }

    internal fun hideProgress() {
        requireView().findViewById<LinearLayout>(R.id.fragment_crossword_list_progress)?.visibility = View.GONE
        // Also stops the swipe indicator, so a pull-to-refresh ends here whatever the outcome.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_crossword_list_refresh)?.isRefreshing = false
    }

    internal fun showError() {
        // With items already shown, the list stays visible and only a short snackbar reports the
        // failure.
        if (crosswordAdapter.itemCount == 0) {
            requireView().findViewById<LinearLayout>(R.id.fragment_crossword_list_network_error)?.visibility = View.VISIBLE
        } else {
            view?.let { view ->
                Snackbar.make(view, R.string.no_internet_snackbar, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    internal fun showNoCrosswords() {
        if (crosswordAdapter.itemCount == 0) {
            requireView().findViewById<LinearLayout>(R.id.fragment_crossword_list_empty)?.visibility = View.VISIBLE
        }
    }

    internal fun hideError() {
        requireView().findViewById<LinearLayout>(R.id.fragment_crossword_list_network_error)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_crossword_list_empty)?.visibility = View.GONE
    }

    /**
     * Changes the given formatter in place and returns that same instance.
     */
    private fun setUtc(dateFormat: SimpleDateFormat): SimpleDateFormat {
        dateFormat.timeZone = TIMEZONE_UTC
        return dateFormat
    }

    private fun parentActivity(): MainActivity {
        // Throws if the fragment is hosted by an activity other than MainActivity or is not
        // attached.
        return activity as MainActivity
    }

    companion object {
        private const val EXTRA_CROSSWORD_TYPE = "extraCrosswordType"
        private const val CRYPTIC_LATEST_FROM_MONTHS = 6
        private val TIMEZONE_UTC = TimeZone.getTimeZone("UTC")

        /**
         * The crossword type travels in the arguments bundle, so onCreate can read it back after
         * the fragment is recreated.
         */
        fun newInstance(crosswordType: CrosswordType): CrosswordListFragment {
            val args = Bundle().apply { putSerializable(EXTRA_CROSSWORD_TYPE, crosswordType) }
            val fragment = CrosswordListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
