/*
 * Builds and parses the JSON text messages that pass between a queue host and its clients. Each
 * builder writes a "type" field set to one of the MSG_ constants, then that message's fields, and
 * returns compact JSON text. Snapshots carry the provider settings plus the whole ticket list.
 * Challenge updates carry one game's full state, including its board cells. The three parse
 * functions read back what buildSnapshot and buildChallengeUpdate write, so each field name and
 * default must be changed in both the builder and its parser.
 */
package com.example.network

import com.example.model.GameChallenge
import com.example.model.GameStatus
import com.example.model.GameType
import com.example.model.ProviderConfig
import com.example.model.QueueTicket
import com.example.model.ServiceDeskCodec
import com.example.model.SkillLevel
import com.example.model.TicketStatus
import org.json.JSONArray
import org.json.JSONObject

object LocalProtocol {
    /**
     * These are the values of the "type" field, and each builder writes exactly one of them.
     */
    const val MSG_JOIN_QUEUE = "JOIN_QUEUE"
    const val MSG_RECONNECT = "RECONNECT"
    const val MSG_CANCEL_TICKET = "CANCEL_TICKET"
    const val MSG_SNAPSHOT = "SNAPSHOT"
    const val MSG_CHALLENGE_CREATE = "CHALLENGE_CREATE"
    const val MSG_CHALLENGE_RESPOND = "CHALLENGE_RESPOND"
    const val MSG_CHALLENGE_UPDATE = "CHALLENGE_UPDATE"
    const val MSG_DUEL_MOVE = "DUEL_MOVE"
    const val MSG_ERROR = "ERROR"

    /**
     * Every key is always written, including targetDeskLabel when the caller leaves it at its
     * default.
     */
    fun buildJoinQueue(
        joinCode: String,
        clientDeviceId: String,
        clientName: String,
        note: String,
        targetDeskLabel: String = ""
    ): String {
        return JSONObject().apply {
            put("type", MSG_JOIN_QUEUE)
            put("joinCode", joinCode)
            put("clientDeviceId", clientDeviceId)
            put("clientName", clientName)
            put("note", note)
            put("targetDeskLabel", targetDeskLabel)
        }.toString()
    }

    /**
     * The reconnect message names the client by join code and device id, not by ticket id.
     */
    fun buildReconnect(joinCode: String, clientDeviceId: String): String {
        return JSONObject().apply {
            put("type", MSG_RECONNECT)
            put("joinCode", joinCode)
            put("clientDeviceId", clientDeviceId)
        }.toString()
    }

    /**
     * The ticket is named by id, and the device id is sent alongside it.
     */
    fun buildCancelTicket(ticketId: String, clientDeviceId: String): String {
        return JSONObject().apply {
            put("type", MSG_CANCEL_TICKET)
            put("ticketId", ticketId)
            put("clientDeviceId", clientDeviceId)
        }.toString()
    }

    fun buildChallengeCreate(
        challengerTicketId: String,
        opponentTicketId: String,
        stakeSwapRequested: Boolean
    ): String {
        return JSONObject().apply {
            put("type", MSG_CHALLENGE_CREATE)
            put("challengerTicketId", challengerTicketId)
            put("opponentTicketId", opponentTicketId)
            put("stakeSwapRequested", stakeSwapRequested)
        }.toString()
    }

    /**
     * The two booleans are written as separate fields whatever their values, so a refusal still
     * carries stakeSwapAccepted.
     */
    fun buildChallengeRespond(matchId: String, accepted: Boolean, stakeSwapAccepted: Boolean): String {
        return JSONObject().apply {
            put("type", MSG_CHALLENGE_RESPOND)
            put("matchId", matchId)
            put("accepted", accepted)
            put("stakeSwapAccepted", stakeSwapAccepted)
        }.toString()
    }

    /**
     * The cellIndex is sent as given and is not range-checked here.
     */
    fun buildDuelMove(matchId: String, ticketId: String, cellIndex: Int): String {
        return JSONObject().apply {
            put("type", MSG_DUEL_MOVE)
            put("matchId", matchId)
            put("ticketId", ticketId)
            put("cellIndex", cellIndex)
        }.toString()
    }

    fun buildError(message: String): String = JSONObject().apply {
        put("type", MSG_ERROR)
        put("message", message)
    }.toString()

    /**
     * Nests a "provider" object and a "tickets" array under the type field, keeping the tickets in
     * the order of the list passed in.
     */
    fun buildSnapshot(config: ProviderConfig, tickets: List<QueueTicket>): String {
        val root = JSONObject().apply {
            put("type", MSG_SNAPSHOT)
            put(
                "provider",
                JSONObject().apply {
                    put("hostUuid", config.hostUuid)
                    put("joinCode", config.joinCode)
                    put("shortTag", config.shortTag)
                    put("serviceName", config.serviceName)
                    put("category", config.category)
                    put("locationTag", config.locationTag)
                    put("skillLevel", config.skillLevel.name)
                    put("avgServiceMinutes", config.avgServiceMinutes)
                    put("acceptingTickets", config.acceptingTickets)
                    put("multiDeskEnabled", config.multiDeskEnabled)
                    // The desks are encoded by ServiceDeskCodec.toJson, and parseSnapshotProvider
                    // decodes them with ServiceDeskCodec.fromJson, so the two must stay paired.
                    put("desksJson", ServiceDeskCodec.toJson(config.desks))
                }
            )
            put(
                "tickets",
                JSONArray().apply {
                    tickets.forEach { ticket ->
                        put(
                            JSONObject().apply {
                                put("ticketId", ticket.ticketId)
                                put("ticketNumber", ticket.ticketNumber)
                                put("clientDeviceId", ticket.clientDeviceId)
                                put("clientName", ticket.clientName)
                                put("positionIndex", ticket.positionIndex)
                                // The status is sent as the enum name, and parseSnapshotTickets
                                // maps it back through TicketStatus.fromRaw.
                                put("status", ticket.status.name)
                                put("note", ticket.note)
                                put("targetDeskLabel", ticket.targetDeskLabel)
                                put("priorityLevel", ticket.priorityLevel)
                                put("swapCount", ticket.swapCount)
                                put("joinedAtMs", ticket.joinedAtMs)
                                // A null timestamp is written as JSONObject.NULL rather than
                                // Kotlin null, because org.json's put with null removes the key,
                                // while JSONObject.NULL keeps it and makes isNull true on parse.
                                put("calledAtMs", ticket.calledAtMs ?: JSONObject.NULL)
                                put("completedAtMs", ticket.completedAtMs ?: JSONObject.NULL)
                            }
                        )
                    }
                }
            )
        }
        return root.toString()
    }

    fun buildChallengeUpdate(challenge: GameChallenge): String {
        return JSONObject().apply {
            put("type", MSG_CHALLENGE_UPDATE)
            put("matchId", challenge.matchId)
            put("gameType", challenge.gameType.name)
            put("challengerTicketId", challenge.challengerTicketId)
            put("challengerName", challenge.challengerName)
            put("challengerPosition", challenge.challengerPosition)
            put("opponentTicketId", challenge.opponentTicketId)
            put("opponentName", challenge.opponentName)
            put("opponentPosition", challenge.opponentPosition)
            put("stakeSwapRequested", challenge.stakeSwapRequested)
            put("stakeSwapAccepted", challenge.stakeSwapAccepted)
            // The list of cells is copied into a JSON array in order, and the parser later reads
            // only the first nine entries.
            put("boardCells", JSONArray(challenge.boardCells))
            put("currentTurnTicketId", challenge.currentTurnTicketId)
            put("status", challenge.status.name)
            // A null winner is sent as an empty string, and parseChallengeUpdate turns any blank
            // value back into null.
            put("winnerTicketId", challenge.winnerTicketId ?: "")
            put("swapExecuted", challenge.swapExecuted)
        }.toString()
    }

    /**
     * A missing "tickets" array yields an empty list. A ticket lacking ticketId, ticketNumber,
     * clientDeviceId, clientName, positionIndex or status makes getString or getInt throw
     * JSONException, so the whole parse fails rather than skipping that one entry.
     */
    fun parseSnapshotTickets(json: JSONObject): List<QueueTicket> {
        val array = json.optJSONArray("tickets") ?: return emptyList()
        val out = mutableListOf<QueueTicket>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // The optional fields fall back to empty strings, 0 or 0L. isNull is true both for
            // JSONObject.NULL and for an absent key, so either case gives a null timestamp.
            out += QueueTicket(
                ticketId = obj.getString("ticketId"),
                ticketNumber = obj.getInt("ticketNumber"),
                clientDeviceId = obj.getString("clientDeviceId"),
                clientName = obj.getString("clientName"),
                positionIndex = obj.getInt("positionIndex"),
                status = TicketStatus.fromRaw(obj.getString("status")),
                note = obj.optString("note", ""),
                targetDeskLabel = obj.optString("targetDeskLabel", ""),
                priorityLevel = obj.optInt("priorityLevel", 0),
                swapCount = obj.optInt("swapCount", 0),
                joinedAtMs = obj.optLong("joinedAtMs", 0L),
                calledAtMs = if (obj.isNull("calledAtMs")) null else obj.optLong("calledAtMs"),
                completedAtMs = if (obj.isNull("completedAtMs")) null else obj.optLong("completedAtMs")
            )
        }
        return out
    }

    /**
     * Returns null when the snapshot has no "provider" object, and throws if any of the six string
     * identity fields is missing.
     */
    fun parseSnapshotProvider(json: JSONObject): ProviderConfig? {
        val p = json.optJSONObject("provider") ?: return null
        // With no desksJson field, the text "[]" is decoded instead.
        val desks = ServiceDeskCodec.fromJson(p.optString("desksJson", "[]"))
        return ProviderConfig(
            hostUuid = p.getString("hostUuid"),
            joinCode = p.getString("joinCode"),
            shortTag = p.getString("shortTag"),
            serviceName = p.getString("serviceName"),
            category = p.getString("category"),
            locationTag = p.getString("locationTag"),
            skillLevel = SkillLevel.fromRaw(p.optString("skillLevel")),
            avgServiceMinutes = p.optInt("avgServiceMinutes", 5),
            acceptingTickets = p.optBoolean("acceptingTickets", true),
            multiDeskEnabled = p.optBoolean("multiDeskEnabled", false),
            desks = desks
        )
    }

    fun parseChallengeUpdate(json: JSONObject): GameChallenge {
        val boardArr = json.optJSONArray("boardCells")
        // The board always has 9 cells; missing entries become empty strings.
        val cells = buildList {
            // Entries beyond index 8 are dropped, and missing or absent entries become empty
            // strings. For example, a 4-element array gives those 4 values followed by 5 empty
            // strings, and a missing array gives nine empty strings.
            for (i in 0 until 9) add(boardArr?.optString(i, "") ?: "")
        }
        // Any blank value, such as "" or "   ", becomes a null winner through takeIf.
        val winnerRaw = json.optString("winnerTicketId", "")
        // The matchId, challengerTicketId and opponentTicketId fields are required and throw if
        // missing. An unknown or absent gameType falls back to BLITZ_DUEL, and an unknown status
        // falls back to IDLE, instead of failing.
        return GameChallenge(
            matchId = json.getString("matchId"),
            gameType = GameType.entries.firstOrNull { it.name == json.optString("gameType") } ?: GameType.BLITZ_DUEL,
            challengerTicketId = json.getString("challengerTicketId"),
            challengerName = json.optString("challengerName", ""),
            challengerPosition = json.optInt("challengerPosition", 0),
            opponentTicketId = json.getString("opponentTicketId"),
            opponentName = json.optString("opponentName", ""),
            opponentPosition = json.optInt("opponentPosition", 0),
            stakeSwapRequested = json.optBoolean("stakeSwapRequested", false),
            stakeSwapAccepted = json.optBoolean("stakeSwapAccepted", false),
            boardCells = cells,
            currentTurnTicketId = json.optString("currentTurnTicketId", ""),
            status = GameStatus.entries.firstOrNull { it.name == json.optString("status") } ?: GameStatus.IDLE,
            winnerTicketId = winnerRaw.takeIf { it.isNotBlank() },
            swapExecuted = json.optBoolean("swapExecuted", false)
        )
    }
}
