/*
 * Immutable service desk with an id, a display name and a skill level that defaults to STANDARD.
 */
package com.example.model

data class ServiceDesk(
    val deskId: String,
    val deskName: String,
    val skillLevel: SkillLevel = SkillLevel.STANDARD
)
