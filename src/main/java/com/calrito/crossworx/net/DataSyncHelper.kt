/*
 * Loads crosswords and player progress for one crossword type and returns them as an Rx Single,
 * choosing between the local Paper store and the REST server. getSyncStrategy builds one of
 * several chains: disk only, server crosswords then disk, or a full sync that logs in or reuses a
 * session, uploads locally changed progress, downloads server progress and stats, then reads disk.
 * Each server step calls execute() and blocks inside Completable.create or Single.create, so
 * chains subscribe on the io scheduler and deliver on the main thread. The steps share state only
 * through Paper books and SharedPrefUtil, and every branch ends with loadCrosswordsFromDisk, so
 * callers always receive what was just merged on disk.
 */
package com.calrito.crossworx.net

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.calrito.crossworx.data.CrosswordContainer
import com.calrito.crossworx.data.CrosswordDto
import com.calrito.crossworx.data.CrosswordProgress
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.data.CrosswordsLoadingItem
import com.calrito.crossworx.data.ServerStatus
import com.calrito.crossworx.data.UniversalFormatter
import com.calrito.crossworx.data.server.LoginRequest
import com.calrito.crossworx.data.server.LoginResponse
import com.calrito.crossworx.data.server.UpdatePlayerProgress
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.ui.LOG_TAG
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.isDeviceOffline
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.gallalia.ararat.core.buildCrossword

/**
 * Singleton built only through getInstance; the private constructor keeps callers from holding
 * their own copies.
 */
class DataSyncHelper private constructor(private val context: Context) {
    /**
     * Reused by loadCrosswordsFromDisk to turn each stored CrosswordDto into a crossword inside
     * buildCrossword.
     */
    private val universalFormatter = UniversalFormatter()


    companion object {
        // Values for getSyncStrategy's syncType: LOCAL_SYNC never touches the network, FULL_SYNC
        // also syncs progress and stats, and any other value, CROSSWORD_SYNC included, only
        // refreshes crossword data.
        const val FULL_SYNC = 1
        const val CROSSWORD_SYNC = 2
        const val LOCAL_SYNC = 3

        @SuppressLint("StaticFieldLeak") // Holds the application context only
        private var instance: DataSyncHelper? = null

        // The first call stores the application context, not the caller's context; later calls
        // return that same instance whatever context they pass.
        fun getInstance(context: Context): DataSyncHelper {

            if (instance == null) {
                synchronized(this) {
                    instance = DataSyncHelper(context.applicationContext)
                }
            }

            return instance!!
        }

    }

    @Suppress("RedundantSamConstructor")
    fun getSyncStrategy(
        crosswordType: CrosswordType,
        from: String,
        to: String,
        sessionId: String?,
        serverAuthCode: String?,
        syncType: Int,
        cacheMinutes: Int,
        forceLoad: Boolean
    ): Single<CrosswordsLoadingItem> {
        // Conditions are checked in order: LOCAL_SYNC, then offline, then forceLoad or an expired
        // cache, else disk. For example, CROSSWORD_SYNC while online with a fresh cache and
        // forceLoad false reads only from disk.
        return when {
            syncType == LOCAL_SYNC -> {
                loadCrosswordsFromDisk(crosswordType, from, to)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            context.isDeviceOffline() -> {
                loadCrosswordsFromDisk(crosswordType, from, to)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            forceLoad || SharedPrefUtil.shouldLoadFromServer(
                context, cacheMinutes, crosswordType, from, to
            ) -> {
                // An auth code wins over an existing sessionId; FULL_SYNC with both null falls to
                // the crossword-only branch.
                if (syncType == FULL_SYNC && serverAuthCode != null) {
                    // Type 1 - Full sync, logs in and uploads all saved progress
                    login(serverAuthCode)
                        .subscribeOn(Schedulers.io())
                        .flatMapCompletable {
                            // Player data and the new session id are saved before use, so later
                            // calls can use the session without logging in again.
                            SharedPrefUtil.setPlayerData(context, it.displayName, it.avatarImageUrl, it.points)
                            SharedPrefUtil.setSessionId(context, it.sessionId)
                            // Upload runs before download because syncProgressFromServer
                            // overwrites local snapshots by id, and unsent local changes would
                            // otherwise be lost.
                            syncProgressToServer(crosswordType, it.sessionId)
                                .andThen(syncProgressFromServer(crosswordType, from, to, it.sessionId))
                                .andThen(getStats(it.sessionId))
                        }
                        .andThen(loadCrosswordsFromServer(crosswordType, from, to))
                        .andThen(loadCrosswordsFromDisk(crosswordType, from, to))
                        .observeOn(AndroidSchedulers.mainThread())
                } else if (syncType == FULL_SYNC && sessionId != null) { // already have a sessionId
                    // Any failing step errors the whole Single, so the final disk read is skipped
                    // and the caller gets the error instead of cached data.
                    loadCrosswordsFromServer(crosswordType, from, to) // Loads crossword data
                        .subscribeOn(Schedulers.io())
                        .andThen(syncProgressToServer(crosswordType, sessionId)) // Sends progress back to server
                        .andThen(syncProgressFromServer(crosswordType, from, to, sessionId))
                        .andThen(getStats(sessionId))
                        .andThen(loadCrosswordsFromDisk(crosswordType, from, to)) // Loads data from disk
                        .observeOn(AndroidSchedulers.mainThread())
                } else { // Crossword load only
                    // Crossword-only refresh; progress and stats are left as they are.
                    loadCrosswordsFromServer(crosswordType, from, to) // Loads crossword data
                        .subscribeOn(Schedulers.io())
                        .andThen(loadCrosswordsFromDisk(crosswordType, from, to)) // Loads data from disk
                        .observeOn(AndroidSchedulers.mainThread())
                }
            }
            else -> loadCrosswordsFromDisk(crosswordType, from, to)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Fire-and-forget login plus upload of pending progress for the three types; the subscription
     * is not returned, so callers cannot cancel or observe it.
     */
    @Suppress("Unused")
    fun performBackgroundSyncWithLogin(serverAuthCode: String) {

        login(serverAuthCode).flatMapCompletable {

            SharedPrefUtil.setPlayerData(context, it.displayName, it.avatarImageUrl, it.points)
            SharedPrefUtil.setSessionId(context, it.sessionId)

            // mergeArray runs the three uploads concurrently and ends with the first error;
            // uploads already finished have cleared their pending ids.
            Completable.mergeArray(
                syncProgressToServer(CrosswordType.QUICK, it.sessionId),
                syncProgressToServer(CrosswordType.CLASSIC, it.sessionId),
                syncProgressToServer(CrosswordType.CRYPTIC, it.sessionId)
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    Log.i(LOG_TAG, "background sync started")
                }

                override fun onComplete() {
                    Log.i(LOG_TAG, "background sync finished")
                }

                override fun onError(e: Throwable) {
                    // Errors are recorded to Crashlytics and printed, so nothing reaches the
                    // caller.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            })
    }

    /**
     * Same upload as performBackgroundSyncWithLogin, but it uses an existing session instead of
     * logging in.
     */
    @Suppress("Unused")
    fun performBackgroundSync(sessionId: String) {
        val observer = object: CompletableObserver {
            override fun onSubscribe(disposable: Disposable) {
                Log.i(LOG_TAG, "background sync started")
            }

            override fun onComplete() {
                Log.i(LOG_TAG, "background sync finished")
            }

            override fun onError(throwable: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(throwable)
                throwable.printStackTrace()
            }
        }

        Completable.mergeArray(
            syncProgressToServer(CrosswordType.QUICK, sessionId),
            syncProgressToServer(CrosswordType.CLASSIC, sessionId),
            syncProgressToServer(CrosswordType.CRYPTIC, sessionId)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)

    }

    /**
     * Blocking login. A non-2xx response fails with PostToServerHttpException carrying the HTTP
     * code, and a 2xx response with no body fails with a plain Exception. An exception thrown by
     * execute() inside Single.create is delivered as onError.
     */
    private fun login(serverAuthCode: String): Single<LoginResponse> {

        return Single.create {
            val response = RestCall.get().login(LoginRequest(serverAuthCode)).execute()
            if (response.isSuccessful) {
                val loginResponse = response.body()
                if (loginResponse != null) {
                    Log.i(LOG_TAG, "Login success")
                    it.onSuccess(loginResponse)
                } else {
                    it.onError(Exception("No login data"))
                }

            } else {
                it.onError(PostToServerHttpException(response.code()))
            }
        }
    }

    /**
     * Merges server crosswords into the stored map for this type rather than replacing it: DELETED
     * entries are removed, and others are written only if missing locally or newer. For example,
     * local version 3 with server version 4 is replaced, while server version 3 keeps the local
     * copy.
     */
    private fun loadCrosswordsFromServer(crosswordType: CrosswordType, from: String, to: String): Completable {

        return Completable.create {
            val response =
                RestCall.get().getCrosswordsForTimeV3(crosswordType, from, to).execute()

            // Only a null body counts as failure here; the HTTP status is not checked.
            val result = response.body()
            if (result != null) {
                Log.i(LOG_TAG, "Got Server Response - updating data for ${crosswordType.name}")

                val databaseFilename = LanguageMediator.getDatabaseFilename(context, DatabaseType.CROSSWORDS)

                // Crossword data lives in a Paper book named after the crossword type, under the
                // file name LanguageMediator returns for CROSSWORDS.
                val data = Paper.book(crosswordType.name).read(
                    databaseFilename, HashMap<String, CrosswordDto>()
                )

                result.forEach { crosswordDto ->

                    if (crosswordDto.status == ServerStatus.DELETED) {
                        data.remove(crosswordDto.id)
                    } else if (data[crosswordDto.id] == null || data[crosswordDto.id]!!.version < crosswordDto.version) {
                        data[crosswordDto.id] = crosswordDto
                    }
                }
                Paper.book(crosswordType.name).write(databaseFilename, data)

                Log.i(LOG_TAG, "Done writing crossword server data for ${crosswordType.name}")
                // The timestamp is stored only after a successful write, so a failed load leaves
                // the cache expired for SharedPrefUtil.shouldLoadFromServer.
                SharedPrefUtil.setSuccessfulLoadTimestamp(context, crosswordType, from, to)
                it.onComplete()
            } else {
                it.onError(GetCrosswordHttpException("No crossword data"))
            }
        }
    }

    /**
     * Downloads server progress for the range and writes it into the shared progress map in the
     * default Paper book, which holds every type. Server entries replace local snapshots with the
     * same id, and ids the server does not return stay as they were.
     */
    private fun syncProgressFromServer(
        crosswordType: CrosswordType, from: String, to: String, sessionId: String
    ): Completable {


        return Completable.create {

            Log.i(LOG_TAG, "Syncing progress from server")
            val playerProgressResponse =
                RestCall.get().getPlayerProgress(crosswordType, from, to, sessionId)
                    .execute()
            if (playerProgressResponse.isSuccessful) {
                val getPlayerProgress = playerProgressResponse.body()
                if (getPlayerProgress != null) {
                    val databaseFilename = LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS)
                    val data =
                        Paper.book().read(databaseFilename, HashMap<String, SavedSnapshot>())

                    getPlayerProgress.crosswordProgress.forEach { crosswordProgress ->
                        data[crosswordProgress.id] =
                            SavedSnapshot(crosswordProgress.crosswordState, crosswordProgress.isPurchased)
                    }

                    Paper.book().write(databaseFilename, data)

                    it.onComplete()
                } else {
                    it.onError(Exception("No sync data"))
                }

            } else {
                it.onError(PostToServerHttpException(playerProgressResponse.code()))
            }
        }
    }

    /**
     * Uploads snapshots whose ids were marked as changed for this type. Ids with no stored
     * snapshot are skipped, so a non-empty id set can still send an empty list.
     */
    private fun syncProgressToServer(crosswordType: CrosswordType, sessionId: String): Completable = Completable.create {

        val databaseFilename = LanguageMediator.getDatabaseFilename(context, DatabaseType.UPDATED_CROSSWORD_IDS)
        val updatedCrosswordIds = Paper.book(crosswordType.name).read(databaseFilename, setOf<String>())

        if (updatedCrosswordIds.isEmpty()) {  // If nothing to upload then finish now
            it.onComplete()
        } else {

            val crosswordList = mutableListOf<CrosswordProgress>()

            val progressDatabaseFilename = LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS)
            val progress =
                Paper.book().read(progressDatabaseFilename, HashMap<String, SavedSnapshot>())
            for (updatedCrosswordId in updatedCrosswordIds) {
                progress[updatedCrosswordId]?.run {
                    crosswordList.add(CrosswordProgress(updatedCrosswordId, crosswordState, isPurchased))
                }
            }
            Log.i(LOG_TAG, "Syncing ${crosswordList.size} snapshots to server")

            val updatePlayerProgress = UpdatePlayerProgress(crosswordList, sessionId)

            val syncResponse = RestCall.get().putPlayerProgress(updatePlayerProgress).execute()

            if (syncResponse.isSuccessful) {
                // Pending ids are deleted only after a successful PUT, so a failed upload keeps
                // them and they are sent again on the next sync.
                Paper.book(crosswordType.name).delete(databaseFilename)
                it.onComplete()
            } else {
                it.onError(PostToServerHttpException(syncResponse.code()))
            }
        }
    }

    /**
     * Reads stored crosswords for this type and keeps those whose published time falls within from
     * and to, inclusive. Both bounds are parsed as midnight UTC, so a crossword published at 12:00
     * UTC on the "to" day is later than toDate and is dropped.
     */
    private fun loadCrosswordsFromDisk(
        crosswordType: CrosswordType,
        from: String,
        to: String
    ): Single<CrosswordsLoadingItem> {

        return Single.create {
            Log.i(LOG_TAG, "Loading data from disk for ${crosswordType.name}")

            val databaseFilename = LanguageMediator.getDatabaseFilename(context, DatabaseType.CROSSWORDS)

            val dataMap =
                Paper.book(crosswordType.name).read(databaseFilename, HashMap<String, CrosswordDto>())


            val dataMapFiltered = mutableMapOf<String, CrosswordDto>()

            dataMap.forEach {
                // A new formatter is made for each entry instead of being shared; a bad from or to
                // string makes parse throw, and the Single fails.
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).setUtc()

                val fromDate = formatter.parse(from)
                val toDate = formatter.parse(to)

                // published is in seconds; multiplying by 1000L gives milliseconds without Int
                // overflow.
                val crosswordDate = Date(it.value.published * 1000L)

                if (crosswordDate.time >= fromDate!!.time && crosswordDate.time <= toDate!!.time) {

                    dataMapFiltered[it.key] = it.value
                }
            }

            val crosswordsLoadingData = dataMapFiltered.mapNotNull {
                // A crossword that fails to build is reported and dropped, so one bad entry does
                // not fail the whole load.
                val crossword = try {
                    buildCrossword { universalFormatter.format(this, it.value) }
                } catch (e: Exception) {
                    reportException(e, it.key)
                    null
                }
                if (crossword != null) {
                    CrosswordContainer(
                        id = it.value.id,
                        crossword = crossword,
                        price = it.value.price,
                        points = it.value.points,
                        type = crosswordType,
                        published = it.value.published,
                        version = it.value.version
                    )
                } else {
                    null
                }

            }.sortedByDescending {
                it.published
            }

            // The whole progress map is returned, including snapshots for other types and dates.
            val progressMap =
                Paper.book().read(
                    LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS), HashMap<String, SavedSnapshot>()
                )

            it.onSuccess(CrosswordsLoadingItem(progressMap, crosswordsLoadingData))
        }
    }

    /**
     * Stores the player's stats and leaderboard flag. A 2xx response with a null body throws at
     * the !! and the Completable errors.
     */
    private fun getStats(sessionId: String): Completable {
        return Completable.create {
            val statsResponse = RestCall.get().getStats(sessionId).execute()

            if (statsResponse.isSuccessful) {

                val details = statsResponse.body()!!.playerDetails
                // The leaderboard is marked active exactly when the player's details are not
                // private.
                SharedPrefUtil.setLeaderboardActive(context, !details.leaderboardPrivate)

                Paper.book().write(LanguageMediator.getDatabaseFilename(context, DatabaseType.STATS), details)
                it.onComplete()
            } else {
                it.onError(PostToServerHttpException(statsResponse.code()))
            }
        }
    }

    /**
     * Mutates the receiver's time zone and returns it, so the call can be chained after the
     * constructor.
     */
    private fun SimpleDateFormat.setUtc(): SimpleDateFormat {
        timeZone = TimeZone.getTimeZone("UTC")
        return this
    }

    private fun reportException(e: Exception, id: String) {
        FirebaseCrashlytics.getInstance().apply {
            // The crossword id is logged before the exception, so the Crashlytics report shows
            // which entry failed.
            log("Could not parse crossword: $id")
            recordException(e)
        }
    }
}
