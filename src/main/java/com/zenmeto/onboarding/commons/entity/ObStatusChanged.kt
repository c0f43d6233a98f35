/*
 * Receives a step's status changes as ObStatusInfo values.
 */
package com.zenmeto.onboarding.commons.entity

interface ObStatusChanged {
    fun onStatusChanged(obStatusInfo: ObStatusInfo)
}
