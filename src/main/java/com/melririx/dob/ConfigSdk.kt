/*
 * Serializable settings sent to ObActivity in an Intent: flow names and environment.
 */
package com.melririx.dob

import java.io.Serializable

class ConfigSdk : Serializable{

    var flows : ArrayList<String> = arrayListOf()
    var environment: String = ""
}
