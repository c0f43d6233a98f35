/*
 * Holds the target environment and credentials for log uploads, and builds the server base URL
 * from them.
 */
package com.zenmeto.doblogger.library.entities

class DataConexion(val environment: Environment, val userId: String, val bearer: String) {

    enum class Environment {
        PRE, PRO, API, DES, DEMO
    }

    fun getBasePath(): String {

        val sb = StringBuilder()

        // The else branch is reached only by DES.
        sb.append(when (environment) {
            Environment.PRE -> "https://pre.logserver.example/"
            Environment.API -> "https://api.logserver.example/"
            Environment.PRO -> "https://pro.logserver.example/"
            Environment.DEMO -> "https://demo.logserver.example/"
            else -> "https://des.logserver.example/"
        })
        // For example, PRO with userId "abc" gives the PRO host followed by "abc/", while an empty
        // userId gives the host alone.
        if (this.userId.isNotEmpty()) {
            sb.append(userId).append('/')
        }

        return sb.toString()
    }
}
