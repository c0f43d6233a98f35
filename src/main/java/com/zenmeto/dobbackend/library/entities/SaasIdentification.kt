/*
 * Holds a user ID and two tokens, all nullable; clean() sets each back to null in one call.
 */
package com.zenmeto.dobbackend.library.entities

class SaasIdentification {
    var userId: String? = null
    var tokenDob: String? = null
    var tokenAuth: String? = null

    /**
     * Función para limpiar este objeto
     */
    fun clean() {
        userId = null
        tokenDob = null
        tokenAuth = null
    }
}
