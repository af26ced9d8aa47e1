@file:JvmName("AnyKt")

package com.bralatro.mcc.api.extensionfunctions

import com.bralatro.mcc.api.tools.BralatroLogger

/**
 * Default tag of the four helpers below; each of them logs under the tag given, or under the
 * receiver's class name when it is left at this constant.
 */
private const val LOG_TAG = "johto"

/**
 * JvmOverloads gives Java callers a version without the tag argument, which then gets LOG_TAG.
 */
@JvmOverloads
fun Any.log(stringToLog: String, tag: String = LOG_TAG) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().log(tag, stringToLog)
    } else {
        BralatroLogger.getInstance().log(this::class.java.name, stringToLog)
    }
}

@JvmOverloads
fun Any.logError(stringToLog: String, tag: String = LOG_TAG) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().logError(tag, stringToLog)
    } else {
        BralatroLogger.getInstance().logError(this::class.java.name, stringToLog)
    }
}

@JvmOverloads
fun Any.logInfo(stringToLog: String, tag: String = LOG_TAG) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().logInfo(tag, stringToLog)
    } else {
        BralatroLogger.getInstance().logInfo(this::class.java.name, stringToLog)
    }
}

@JvmOverloads
fun Any.logException(stringToLog: String, tag: String = LOG_TAG) {
    if (tag != LOG_TAG) {
        BralatroLogger.getInstance().logError(tag, stringToLog)
    } else {
        BralatroLogger.getInstance().logError(this::class.java.name, stringToLog)
    }
}
