/*
 * Holds tone and dryness analysis under snake_case names; by default the score is 0, the level low
 * and the follow-up questions empty.
 */
package com.raldalix.app.data

data class SuggestionAnalysis(
    val detected_tone: String = "",
    val dryness_score: Int = 0,
    val dryness_level: String = "low",
    val possible_intent: String = "",
    val revival_angle: String = "",
    val follow_up_questions: List<String> = emptyList()
)
