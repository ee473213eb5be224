package com.calrito.crossworx.ui.main

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calrito.crossworx.R
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun startShowsTheMainScreenAndFillsTheQuickList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.fragment_crossword_list_recyclerview)
        waitFor { (list.adapter?.itemCount ?: 0) == 2 }

        assertEquals("25 coins", activity.findViewById<TextView>(R.id.activity_main_credits_text).text.toString())
        assertEquals("Sign in with Google Play Games", activity.findViewById<TextView>(R.id.activity_main_player_name).text.toString())
        assertEquals(R.id.category_quick, activity.findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar).selectedItemId)
        assertEquals(1L, SharedPrefUtil.appStartCount(activity))
        assertTrue(SharedPrefUtil.isNewUserInstall(activity))
    }
}
