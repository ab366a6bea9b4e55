/*
 * Immutable snapshot of queue counts, averages and hourly buckets.
 */
package com.example.model

/**
 * Counts and average wait default to zero, but average service minutes default to 5.
 */
data class QueueAnalytics(
    val waitingCount: Int = 0,
    val servingCount: Int = 0,
    val servedTodayCount: Int = 0,
    val skippedOrNoShowCount: Int = 0,
    val avgWaitMinutes: Int = 0,
    val avgServiceMinutes: Int = 5,
    val swapMatchesCount: Int = 0,
    val hourlyBuckets: List<Pair<String, Int>> = emptyList()
)
