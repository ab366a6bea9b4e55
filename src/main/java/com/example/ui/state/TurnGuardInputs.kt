package com.example.ui.state

import com.example.data.local.UserSettings

internal object TurnGuardInputs {
    /**
     * Bundles the ticket, people ahead and the user's turn-guard threshold for one collector.
     */
    fun combine(ticket: com.example.model.QueueTicket?, ahead: Int, userSettings: UserSettings): Triple<com.example.model.QueueTicket?, Int, Int> =
        Triple(ticket, ahead, userSettings.turnGuardThreshold)
}
