/*
 * Bundles the ticket, the people ahead and the user's turn-guard threshold into the triple that
 * the turn-guard collector consumes.
 */
package com.example.ui.state

import com.example.data.local.UserSettings
import com.example.model.QueueTicket

internal object TurnGuardInputs {
    fun combine(ticket: QueueTicket?, ahead: Int, userSettings: UserSettings): Triple<QueueTicket?, Int, Int> =
        Triple(ticket, ahead, userSettings.turnGuardThreshold)
}
