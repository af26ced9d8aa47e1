/*
 * Named conversion extensions; doubleToInt rounds, so 2.6 becomes 3.
 */
@file:JvmName("Utils")

package com.bralatro.mcc.api

import kotlin.math.roundToInt

fun Double.doubleToInt() = this.roundToInt()

fun Any?.anyToString() = this.toString()
fun Int.intToShort() = this.toShort()
fun Long.longToInt() = this.toInt()
