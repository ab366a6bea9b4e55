package com.example.data.remote

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(
    exception: Throwable,
    operationType: OperationType,
    path: String?,
): String {
    // Prefers the first FirebaseFirestoreException in the cause chain. Failing that, it takes the
    // first non-cancellation cause, then the exception itself.
    val rootError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
        ?: exception

    // With no signed-in user, org.json drops keys put with null, so only an empty providerInfo
    // array remains.
    val authInfoJson = JSONObject().apply {
        val currentUser = Firebase.auth.currentUser
        put("userId", currentUser?.uid)
        put("email", currentUser?.email)
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        val providers = currentUser?.providerData?.map { provider ->
            JSONObject().apply {
                put("providerId", provider.providerId)
                put("email", provider.email)
            }
        } ?: emptyList()
        put("providerInfo", JSONArray(providers))
    }

    val errorInfoJson = JSONObject().apply {
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfoJson)
    }

    // The logged JSON string is also the return value.
    val errorMessage = errorInfoJson.toString()
    Log.e("FirestoreError", "Firestore Error: $errorMessage")
    return errorMessage
}
