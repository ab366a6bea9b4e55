/*
 * Converts desk lists to and from two text forms: a full JSON array and a compact
 * semicolon-separated string of name|skill tokens. Decoding never throws; null, blank or
 * unparseable input gives an empty list, and entries with a blank name are dropped.
 */
package com.example.model

import org.json.JSONArray
import org.json.JSONObject

object ServiceDeskCodec {

    fun toJson(desks: List<ServiceDesk>): String {
        val arr = JSONArray()
        desks.forEach { desk ->
            val obj = JSONObject().apply {
                put("deskId", desk.deskId)
                put("deskName", desk.deskName)
                put("skillLevel", desk.skillLevel.name)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    fun fromJson(raw: String?): List<ServiceDesk> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Elements that are not objects are skipped, and a missing deskId falls back
                    // to d_ plus the array index, e.g. d_2.
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = obj.optString("deskName", "").trim()
                    if (name.isBlank()) continue
                    add(
                        ServiceDesk(
                            deskId = obj.optString("deskId", "d_$i"),
                            deskName = name,
                            skillLevel = SkillLevel.fromRaw(obj.optString("skillLevel"))
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // One parse failure discards the whole list, including entries already read.
            emptyList()
        }
    }

    /**
     * Names have | and ; replaced by spaces and are cut to 24 characters, so a round trip can
     * change names and always loses ids.
     */
    fun toCompactNsd(desks: List<ServiceDesk>): String {
        // Keep payload tiny: up to 6 desks, delimiter-safe.
        return desks
            .take(6)
            .joinToString(";") { d ->
                val name = d.deskName.replace("|", " ")
                    .replace(";", " ")
                    .take(24)
                "$name|${d.skillLevel.name}"
            }
            .take(220)
    }

    /**
     * Ids are rebuilt as nsd_ plus the token index, which counts blank tokens, so
     * "A|SENIOR;;B|MASTER" yields nsd_0 and nsd_2.
     */
    fun fromCompactNsd(raw: String?): List<ServiceDesk> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(";").mapIndexedNotNull { index, token ->
            val parts = token.split("|")
            val name = parts.getOrNull(0)?.trim().orEmpty()
            if (name.isBlank()) null
            else ServiceDesk(
                deskId = "nsd_$index",
                deskName = name,
                skillLevel = SkillLevel.fromRaw(parts.getOrNull(1))
            )
        }
    }
}
