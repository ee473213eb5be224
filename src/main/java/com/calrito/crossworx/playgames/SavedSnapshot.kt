package com.calrito.crossworx.playgames

import java.io.Serializable
import org.gallalia.ararat.core.CrosswordState

/** The saved game of one crossword; a null state means only the purchase is stored. */
data class SavedSnapshot(val crosswordState: CrosswordState?, val isPurchased: Boolean) : Serializable
