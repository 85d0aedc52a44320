package com.calnevio.gamebookinter.plugins

import android.util.Log

/**
 * The plug-in's logging, over android.util.Log. Calls without a tag log under TAG.
 */
object GBLog {
    private const val TAG = "GGBPlugin"

    fun i(msg: String) = i(TAG, msg)

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(msg: String) = w(TAG, msg)

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(msg: String, throwable: Throwable) = e(TAG, msg, throwable)

    fun e(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
