/*
 * Picks the remote challenge if non-null, else the bot challenge.
 */
package com.example.ui.state

import com.example.model.GameChallenge

internal object ActiveDuelPicker {
    fun pick(remote: GameChallenge?, bot: GameChallenge?): GameChallenge? = remote ?: bot
}
