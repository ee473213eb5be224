/*
 * Seeds cached crosswords in the QUICK and CRYPTIC books and a progress map in the default book,
 * then opens the manage-space screen. Its first button must clear only the cached crosswords, and
 * its second button must then clear the saved progress.
 */
package com.calrito.crossworx

import android.view.ViewGroup
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class ManageSpaceActivityTest : AppTest() {
    @Test
    fun clearsCachedCrosswordsAndSavedGames() {
        val context = RuntimeEnvironment.getApplication()
        val crosswords = LanguageMediator.getDatabaseFilename(context, DatabaseType.CROSSWORDS)
        val progress = LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS)
        Paper.book("QUICK").write(crosswords, hashMapOf("cat" to catDto()))
        Paper.book("CRYPTIC").write(crosswords, hashMapOf("cat" to catDto()))
        Paper.book().write(progress, hashMapOf("cat" to SavedSnapshot(null, true)))
        // The first child of the content root is taken as the button container: child 0 clears
        // crosswords and child 1 clears progress.
        val buttons = Robolectric.buildActivity(ManageSpaceActivity::class.java).setup().get()
            .findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

        buttons.getChildAt(0).performClick()
        assertNull(Paper.book("QUICK").read(crosswords))
        assertNull(Paper.book("CRYPTIC").read(crosswords))
        // Progress survives the first click, so its single "cat" entry is still stored.
        assertEquals(1, Paper.book().read<HashMap<String, SavedSnapshot>>(progress)!!.size)

        buttons.getChildAt(1).performClick()
        assertNull(Paper.book().read(progress))
    }
}
