/*
 * Checks how the selected language picks the file names, the server address, the cryptic category
 * and the first published date. German gets its own set, while any other language, here French,
 * gets the English defaults.
 */
package com.calrito.crossworx.util

import com.calrito.crossworx.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LanguageMediatorTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun germanHasItsOwnFilesServerAndNoCryptic() {
        SharedPrefUtil.setSelectedLanguage(context, GERMAN_ISO)
        // German file names carry a "_de" suffix.
        assertEquals("crosswords_de", LanguageMediator.getDatabaseFilename(context, DatabaseType.CROSSWORDS))
        assertEquals("https://de.wordgrid.example", LanguageMediator.getApiUrl(context))
        assertFalse(LanguageMediator.hasCryptic(context))
        assertEquals("2021-04-01", LanguageMediator.getFirstPublishedDate(context))
    }

    @Test
    fun englishAndOtherLanguagesShareTheDefaultFiles() {
        SharedPrefUtil.setSelectedLanguage(context, "fr")
        // The progress file name has no language suffix here.
        assertEquals("snapshots", LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS))
        assertEquals("https://wordgrid.example", LanguageMediator.getApiUrl(context))
        assertTrue(LanguageMediator.hasCryptic(context))
        assertEquals("2020-05-01", LanguageMediator.getFirstPublishedDate(context))
    }
}
