/*
 * Hosts the leaderboard tabs and runs one shared load of stats and leaderboard entries for every
 * fragment that asks through loadData. Callers are queued as callbacks, and only the first one
 * starts a request. Each waiting callback then gets pushData or showError, after which the queue
 * is emptied so the next call starts fresh. Without a stored session id, it first gets a server
 * auth code from games sign-in, exchanges it for a session id and stores it, and a 401 from either
 * data call starts that sign-in again. All subscriptions go into one container that is cleared on
 * destroy.
 */
package com.calrito.crossworx.ui.leaderboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.calrito.crossworx.R
import com.calrito.crossworx.data.server.CrosswordStats
import com.calrito.crossworx.data.server.LeaderboardEntry
import com.calrito.crossworx.data.server.LoginRequest
import com.calrito.crossworx.data.server.LoginResponse
import com.calrito.crossworx.net.PostToServerHttpException
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.playgames.GamesCallback
import com.calrito.crossworx.playgames.PlayGamesBaseActivity
import com.calrito.crossworx.util.sendAnalyticsOnLeaderboardShown
import com.calrito.crossworx.util.SharedPrefUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_leaderboard.*
import java.net.ConnectException

class LeaderboardActivity : PlayGamesBaseActivity() {

    /**
     * Callbacks waiting for the current load; the list is non-empty while a load is running.
     */
    private val callbacks = mutableListOf<LeaderboardCallback>()
    private val requests = CompositeDisposable()

    companion object {

        fun startActivity(context: Context) {
            val intent = Intent(context, LeaderboardActivity::class.java)
            context.startActivity(intent)
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        activity_leaderboard_tab_view_pager.adapter =
            LeaderboardPagerAdapter(
                this,
                supportFragmentManager
            )
        // Keeps up to five pages on each side of the current one alive, so tab fragments are not
        // recreated when swiping.
        activity_leaderboard_tab_view_pager.offscreenPageLimit = 5
        activity_leaderboard_tab_layout.setupWithViewPager(activity_leaderboard_tab_view_pager)
        activity_leaderboard_player_name.text = SharedPrefUtil.getPlayerName(this)

        Glide.with(activity_leaderboard_player_image)
            .load(SharedPrefUtil.getPlayerImage(this))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(activity_leaderboard_player_image)
        sendAnalyticsOnLeaderboardShown()
    }

    override fun onDestroy() {
        // Requests still running would otherwise hold this screen and report to its fragments.
        requests.clear()
        super.onDestroy()
    }

    /**
     * For example, three fragments calling in a row add three callbacks but start one request, and
     * all three receive its result.
     */
    fun loadData(callback: LeaderboardCallback) {
        callbacks.add(callback)
        // a request is already running for earlier callbacks
        if (callbacks.size > 1) {
            return
        }
        // A missing session id means sign-in has to finish before any data can be requested.
        val sessionId = SharedPrefUtil.getSessionId(this)
        if (sessionId == null) {
            loginGoogle()
        } else {
            loadLeaderboardData(sessionId)
        }
    }

    private fun loginGoogle() {
        this.getGoogleServerAuthToken(object : GamesCallback {
            override fun onSuccess(serverAuthCode: String) {
                login(serverAuthCode)
            }

            // A sign-in failure ends the load, and emptying the queue lets a later loadData try
            // again.
            override fun onFailure() {
                callbacks.forEach { it.showError() }
                callbacks.clear()
            }
        })
    }

    /**
     * Exchanges the auth code for a session on an IO thread and delivers the result on the main
     * thread. A non-success HTTP status is turned into a ConnectException, so onError reports it
     * like any other failure.
     */
    private fun login(serverAuthCode: String) {
        Single.create<LoginResponse> {
            RestCall.get().login(LoginRequest(serverAuthCode)).execute()
                .run {
                    if (this.isSuccessful) {
                        it.onSuccess(this.body()!!)
                    } else {
                        it.onError(ConnectException("Not successful"))
                    }
                }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<LoginResponse> {
                override fun onSubscribe(d: Disposable) {
                    requests.add(d)
                    // Only callbacks queued at subscribe time are told about progress here.
                    callbacks.forEach { it.showProgress() }
                }

                override fun onSuccess(loginResponse: LoginResponse) {
                    // The session id is stored before loading, so later loadData calls skip
                    // sign-in.
                    SharedPrefUtil.setSessionId(this@LeaderboardActivity, loginResponse.sessionId)
                    loadLeaderboardData(loginResponse.sessionId)
                }

                override fun onError(e: Throwable) {
                    callbacks.forEach { it.showError() }
                    callbacks.clear()
                }
            })


    }

    /**
     * Zips the stats and leaderboard requests, so callbacks get data only when both succeed. An
     * error from either one ends the combined request with that error.
     */
    private fun loadLeaderboardData(sessionId: String) {

        val stats = Single.create<CrosswordStats> {
            RestCall.get().getStats(sessionId).execute()
                .run {
                    if (this.isSuccessful) {
                        it.onSuccess(this.body()!!)
                    } else if (this.code() == 401) {
                        it.onError(PostToServerHttpException(401))
                    } else {
                        it.onError(ConnectException("Not successful"))
                    }
                }
        }

        val leaderboard = Single.create<List<LeaderboardEntry>> {
            RestCall.get().getLeaderboard(sessionId).execute()
                .run {
                    if (this.isSuccessful) {
                        it.onSuccess(this.body()!!)
                    } else if (this.code() == 401) {
                        it.onError(PostToServerHttpException(401))
                    } else {
                        it.onError(ConnectException("Not successful"))
                    }
                }
        }
        Single.zip(stats, leaderboard,
            BiFunction<CrosswordStats, List<LeaderboardEntry>, Pair<CrosswordStats, List<LeaderboardEntry>>> { statsItem, leaderBoard ->
                Pair(
                    statsItem, leaderBoard
                )
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Pair<CrosswordStats, List<LeaderboardEntry>>> {
                override fun onSubscribe(d: Disposable) {
                    requests.add(d)
                    callbacks.forEach { it.showProgress() }
                }

                override fun onSuccess(pair: Pair<CrosswordStats, List<LeaderboardEntry>>) {
                    // Every waiting fragment receives the same stats and list, and clearing the
                    // queue afterwards lets the next loadData start a new request.
                    callbacks.forEach { it.pushData(pair.first, pair.second) }
                    callbacks.clear()
                }

                override fun onError(e: Throwable) {
                    // session expired: log in again and reload
                    if (e is PostToServerHttpException && e.code == 401) {
                        // The callbacks stay queued here, so the reload that follows sign-in
                        // delivers to them.
                        loginGoogle()
                    } else {
                        callbacks.forEach { it.showError() }
                        callbacks.clear()
                    }
                }
            })
    }

}
