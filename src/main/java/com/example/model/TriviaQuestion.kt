/*
 * Holds one multiple-choice question in paired Fa and En text; correctIndex marks the right
 * option.
 */
package com.example.model

data class TriviaQuestion(
    val questionId: String,
    val promptFa: String,
    val promptEn: String,
    val optionsFa: List<String>,
    val optionsEn: List<String>,
    val correctIndex: Int,
    val topicFa: String,
    val topicEn: String,
)
