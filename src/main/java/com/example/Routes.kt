/*
 * Groups four compile-time constant route strings in a single object.
 */
package com.example

object Routes {
    const val DISCOVER = "discover"
    const val PROVIDER = "provider"
    const val WAIT_HUB = "waithub"
    const val SETTINGS = "settings"
}
