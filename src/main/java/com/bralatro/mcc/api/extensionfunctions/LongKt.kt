/*
 * Clamps Long values: a negative value becomes a default, and a value above a threshold becomes
 * that threshold.
 */
@file:JvmName("LongKt")

package com.bralatro.mcc.api.extensionfunctions

@JvmOverloads
fun Long.asNonNegative(defaultValue: Long = 0): Long {
    if (this < 0) return defaultValue
    return this
}

/**
 * Example: 7.withAMaxOf(5) gives 5, while 3.withAMaxOf(5) gives 3.
 */
fun Long.withAMaxOf(threshold: Long) =
    takeIf { it <= threshold }?.let { this } ?: threshold
