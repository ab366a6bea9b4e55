package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for this file name.
 */
private val Context.nobatDataStore: DataStore<Preferences> by preferencesDataStore(name = "nobatyar_prefs")
