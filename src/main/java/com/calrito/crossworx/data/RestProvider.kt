/*
 * Retrofit declarations for the crossword server. They cover listing crosswords of one type
 * between two date strings in two API versions, reading and posting player progress, logging in,
 * and the leaderboard, stats and privacy calls. Each method returns an unexecuted Call that the
 * caller must execute or enqueue. Progress reads are scoped by a sessionId query value.
 */
package com.calrito.crossworx.data

import com.calrito.crossworx.data.server.CrosswordStats
import com.calrito.crossworx.data.server.GetPlayerProgress
import com.calrito.crossworx.data.server.LeaderboardEntry
import com.calrito.crossworx.data.server.LoginRequest
import com.calrito.crossworx.data.server.LoginResponse
import com.calrito.crossworx.data.server.ToggleLeaderboard
import com.calrito.crossworx.data.server.UpdatePlayerProgress
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RestProvider {
    /**
     * Both list endpoints take the same query values and return the same DTO type, so either
     * result can go through UniversalFormatter.
     */
    @GET("api/crossword/v2")
    fun getCrosswordsForTime(@Query("type") type: CrosswordType, @Query("fromDate") fromDate: String, @Query("toDate") toDate: String): Call<List<CrosswordDto>?>

    @GET("api/v3/crossword")
    fun getCrosswordsForTimeV3(@Query("type") type: CrosswordType, @Query("fromDate") fromDate: String, @Query("toDate") toDate: String): Call<List<CrosswordDto>?>

    @GET("api/progress")
    fun getPlayerProgress(@Query("type") type: CrosswordType, @Query("fromDate") fromDate: String, @Query("toDate") toDate: String, @Query("sessionId") sessionId: String): Call<GetPlayerProgress?>

    /**
     * With a Void body, only the HTTP status tells the caller whether the update was accepted.
     */
    @POST("api/progress-update")
    fun putPlayerProgress(@Body crosswordProgress: UpdatePlayerProgress): Call<Void?>

    @POST("api/login")
    fun login(@Body loginRequest: LoginRequest): Call<LoginResponse?>

    /**
     * The list may be null when the body is empty.
     */
    @GET("/api/leaderboard")
    fun getLeaderboard(@Query("sessionId") sessionId: String?): Call<List<LeaderboardEntry>?>

    /**
     * The leading slash makes Retrofit resolve this path, like the leaderboard path, from the host
     * root rather than from the base URL's path.
     */
    @GET("/api/stats")
    fun getStats(@Query("sessionId") sessionId: String?): Call<CrosswordStats?>

    @POST("api/set-private")
    fun toggleLeaderboard(@Body toggleLeaderboard: ToggleLeaderboard?): Call<Void?>
}
