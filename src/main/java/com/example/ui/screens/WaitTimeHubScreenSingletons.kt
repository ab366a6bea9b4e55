/*
 * Keeps three composable lambdas in one object, so every caller gets the same function instances
 * each time it reads them. Two draw filled Material icons, and one draws a small padded "Swap
 * Stake" label.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object WaitTimeHubScreenSingletons {
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative and skip
     * it.
     */
    internal val sportsEsportsIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Filled.SportsEsports,
            contentDescription = null
        )
    }

    internal val menuBookIcon: (@Composable () -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Filled.MenuBook,
            contentDescription = null
        )
    }

    internal val swapStakeLabel: (@Composable () -> Unit) = @Composable {
        // Theme values are read when the lambda runs, so they follow whichever MaterialTheme
        // encloses the call site.
        val labelSmall = MaterialTheme.typography.labelSmall
        val onSecondaryContainer = MaterialTheme.colorScheme.onSecondaryContainer
        Text(
            text = "Swap Stake",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = onSecondaryContainer,
            style = labelSmall
        )
    }
}
