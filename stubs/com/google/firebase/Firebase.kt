// Stand-in for Firebase's com.google.firebase.Firebase and com.google.firebase.Timestamp (firebase-common), which no
// registry here serves: the entry object the `Firebase.auth` extension hangs on, and the stored time of a server timestamp.
package com.google.firebase

object Firebase

data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    companion object {
        @JvmStatic
        fun now(): Timestamp = System.currentTimeMillis().let { Timestamp(it / 1000, (it % 1000).toInt() * 1_000_000) }
    }
}
