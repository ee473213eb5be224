// Stand-in for Play Core's in-app review (not served here): with no Play Store the review flow
// is granted at once and shows nothing.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Unit> = Task.forResult(Unit)
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
