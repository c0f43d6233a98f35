/*
 * Carries an environment, client id and bearer token, and derives the Kafka publish URL from the
 * global OBConfig environment.
 */
package com.zenmeto.onboarding.bam2.interactor

import com.zenmeto.onboarding.OBConfig

class BAMDataConexion(
    val enviroment: Environment,
    val clientId: String,
    val bearer: String
) {

    /**
     * basePath switches on OBConfig.Environment, which also has CUSTOM, not on this enum.
     */
    enum class Environment {PRE, PRO, API, DES, DEMO}

    // DEMO shares the DES endpoint
    val basePath get() = when(OBConfig.environment) {
        // Read from OBConfig.environment on every access
        OBConfig.Environment.PRE -> "https://pre.backend.example/kafka/publish/bam-pre"
        OBConfig.Environment.API -> "https://api.backend.example/kafka/publish/bam-api"
        OBConfig.Environment.PRO -> "https://pro.backend.example/kafka/publish/bam-pro"
        OBConfig.Environment.DEMO -> "https://des.backend.example/kafka/publish/bam-desa"
        OBConfig.Environment.DES -> "https://des.backend.example/kafka/publish/bam-desa"
        // customHost is joined with no separator, so it needs a trailing slash.
        OBConfig.Environment.CUSTOM -> OBConfig.customHost + "kafka/publish/bam-desa"
    }

}
