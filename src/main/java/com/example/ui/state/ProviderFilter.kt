/*
 * Keeps only the discovered providers that pass all three tests: text query, location tag and
 * skill level. A blank query or a null location or skill makes that test pass.
 */
package com.example.ui.state

import com.example.model.DiscoveredProvider
import com.example.model.SkillLevel

internal object ProviderFilter {
    fun filter(list: List<DiscoveredProvider>, query: String, loc: String?, skill: SkillLevel?): List<DiscoveredProvider> =
        list.filter { p ->
            val matchesQuery = query.isBlank() ||
                               p.serviceName.contains(query, ignoreCase = true) ||
                               p.joinCode.contains(query, ignoreCase = true) ||
                               p.shortTag.contains(query, ignoreCase = true) ||
                               p.category.contains(query, ignoreCase = true) ||
                               p.desks.any { it.deskName.contains(query, ignoreCase = true) }
            // Location must match exactly apart from case; partial tags do not match.
            val matchesLocation = loc == null || p.locationTag.equals(loc, ignoreCase = true)
            val matchesSkill = if (skill == null) {
                true
            } else if (p.multiDeskEnabled) {
                p.desks.any { it.skillLevel == skill } ||
                (p.desks.isEmpty() && p.skillLevel == skill)
            } else {
                p.skillLevel == skill
            }
            matchesQuery && matchesLocation && matchesSkill
        }
}
