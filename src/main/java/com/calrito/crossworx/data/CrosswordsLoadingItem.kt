/*
 * Holds loaded crosswords together with saved snapshots keyed by string, so they travel as one
 * value.
 */
package com.calrito.crossworx.data

import com.calrito.crossworx.playgames.SavedSnapshot

data class CrosswordsLoadingItem(
    val progress: HashMap<String, SavedSnapshot>,
    val crosswords: List<CrosswordContainer>
)
