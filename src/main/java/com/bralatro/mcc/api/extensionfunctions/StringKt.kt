/*
 * Wraps a string in double quotes, or adds one quote only before it or only after it.
 */
@file:JvmName("StringKt")

package com.bralatro.mcc.api.extensionfunctions

private const val quot = "\""

fun String.withQuotationMarks(): String = "$quot$this$quot"

fun String.withQuotationMarksBefore(): String = "$quot$this"

fun String.withQuotationMarksAfter(): String = "$this$quot"
