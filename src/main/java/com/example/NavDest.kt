/*
 * Immutable value for one navigation destination, compared by its route, label, icon and test tag.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class NavDest(val route: String, val label: String, val icon: ImageVector, val testTag: String)
