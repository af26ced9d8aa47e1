/*
 * Getters on any receiver, null included, that return constant true or false.
 */
@file:JvmName("BooleanKt")

package com.bralatro.mcc.api.extensionfunctions

val Any?.YES
    get() = true

val Any?.NO
    get() = false
