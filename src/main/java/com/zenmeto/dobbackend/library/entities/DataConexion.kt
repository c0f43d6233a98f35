package com.zenmeto.dobbackend.library.entities

import com.zenmeto.dobbackend.DoBBackend

/** Where the backend is and how to authorise: the environment's host, an optional client segment, the bearer. */
class DataConexion(val environment: DoBBackend.Environment, val client: String, val bearer: String) {

    val basePath: String
        get() {
            val base = when (environment) {
                DoBBackend.Environment.PRE -> "https://pre.onboarding.example/"
                DoBBackend.Environment.API -> "https://api.onboarding.example/"
                DoBBackend.Environment.PRO -> "https://pro.onboarding.example/"
                DoBBackend.Environment.DEMO -> "https://demo.onboarding.example/"
                DoBBackend.Environment.DES -> "https://des.onboarding.example/"
            }
            return if (client.isNotEmpty()) "$base$client/" else base
        }
}
