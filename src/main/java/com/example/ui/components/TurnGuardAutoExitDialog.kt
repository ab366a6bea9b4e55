package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.i18n.LocalAppStrings

/** The alert shown when the turn guard auto-exited a running game because the ticket is near. */
@Composable
fun TurnGuardAutoExitDialog(show: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    if (!show) return
    val strings = LocalAppStrings.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.autoExitTitle) },
        text = { Text(strings.autoExitText) },
        confirmButton = {
            Button(onClick = onConfirm, modifier = Modifier.testTag("turn_guard_return_btn")) { Text(strings.returnToTicketBtn) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.closeBtn) } },
        modifier = Modifier.testTag("turn_guard_dialog")
    )
}
