package com.zenmeto.dobbackend.library.entities

/** The backend library's log, written to logcat. */
object Log {

    fun get(): Log? = this

    fun error(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
