/*
 * Screen for freeing local storage. It shows the manage-space layout and offers two button actions
 * that delete Paper entries: one removes downloaded crosswords from each crossword type's book,
 * and the other removes saved progress from the default book. Each action gets its entry key from
 * LanguageMediator, using this activity as the context.
 */
package com.calrito.crossworx

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import io.paperdb.Paper

class ManageSpaceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_space)
    }

    /**
     * The View parameter matches the signature Android needs for android:onClick handlers declared
     * in XML layouts.
     */
    fun clearCrosswords(view: View) {
        // DataSyncHelper keeps the crosswords of each type in that type's book.
        CrosswordType.values().forEach {
            Paper.book(it.name).delete(LanguageMediator.getDatabaseFilename(this, DatabaseType.CROSSWORDS))
        }
    }

    fun clearSavegames(view: View) {
        Paper.book().delete(LanguageMediator.getDatabaseFilename(this, DatabaseType.PROGRESS))
    }
}
