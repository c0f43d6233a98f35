/*
 * Cordova plugin that launches ObActivity for the "start" and "startNew" actions and sends its
 * outcome back to the JavaScript callback. Each call parses its JSON arguments through getConfig,
 * which fills configSdk, userData, uid and tokenDob on this instance. configSdk is rebuilt on
 * every call, while userData, uid and tokenDob keep earlier values when a later call omits them.
 * The activity is started for result from the thread pool. onActivityResult then maps the result
 * code to success or error on the last stored callbackContext.
 */
package com.melririx.dob

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenmeto.textos.OBStrings
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class StartSdkDob: CordovaPlugin() {

    private var callbackContext: CallbackContext? = null
    private var configSdk: ConfigSdk? = null
    private var userData: UserData? = null
    private var uid: String = ""
    private var tokenDob: String = ""

    override fun execute(action: String, args: JSONArray,
                         callbackContext: CallbackContext): Boolean {
        // Kept for onActivityResult. A later call replaces it, so only the latest caller receives
        // the result.
        this.callbackContext = callbackContext
        if (action == "start") {
            start(args, callbackContext)
            return true
        }
        if (action == "startNew") {
            startNew(args, callbackContext)
            return true
        }
        // Returning false makes Cordova report the action as invalid.
        return false
    }

    private fun start(args: JSONArray, callbackContext: CallbackContext) {
        if (args.length() > 0) {
            getConfig(args)
            cordova.threadPool.execute {
                // Registers this plugin to receive ObActivity's result in onActivityResult.
                this.cordova.setActivityResultCallback(this)
                val intent = Intent(this.cordova.activity, ObActivity::class.java)
                intent.putExtra("configSdk", configSdk as Serializable?)
                // Empty strings are sent when no uid or tokenDob was given. ObActivity rejects
                // only missing extras, not empty ones.
                intent.putExtra("uid", uid)
                intent.putExtra("tokenDob", tokenDob)
                intent.putExtra("startNew", false)
                cordova.activity.startActivityForResult(intent, 0)
            }
        } else {
            callbackContext.error("Expected one non-empty argument.")
        }
    }

    private fun startNew(args: JSONArray, callbackContext: CallbackContext) {
        if (args.length() > 0) {
            getConfig(args)
            // userData stays null unless a non-empty "userData" object was supplied, in this call
            // or an earlier one, and ObActivity requires it.
            if (userData == null) {
                callbackContext.error("Expected userData.")
                return
            }
            cordova.threadPool.execute {
                this.cordova.setActivityResultCallback(this)
                val intent = Intent(this.cordova.activity, ObActivity::class.java)
                intent.putExtra("configSdk", configSdk as Serializable?)
                intent.putExtra("userData", userData as Serializable?)
                intent.putExtra("startNew", true)
                cordova.activity.startActivityForResult(intent, 0)
            }
        } else {
            callbackContext.error("Empty message!")
        }
    }

    /**
     * Walks every object in args and matches keys case-insensitively. For example,
     * [{"config":{...}},{"uid":"a","tokenDob":"b"}] sets configSdk from the first object and uid
     * and tokenDob from the second.
     */
    private fun getConfig(args: JSONArray){
        OBStrings.initObString(this.cordova.activity.applicationContext)
        // Fresh on every call, so flows and environment from an earlier call never carry over.
        configSdk = ConfigSdk()
        for (i in 0 until args.length()) {
            try {
                val data = args.getJSONObject(i)
                val keys = data.keys() as Iterator<String>
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key.equals("config", ignoreCase = true)) {
                        val config =  data.getJSONObject(key)
                        // An empty config object keeps the defaults: no flows and an empty
                        // environment.
                        if (config.length() > 0 ){
                            configSdk = ParseConfig.setConfig(config, configSdk!!)
                        }
                       // theme and texts are read with getJSONObject, so a config without either
                       // throws JSONException.
                       ParseConfig.setTheme(cordova.activity.applicationContext, config.getJSONObject("theme"))
                        ParseConfig.setTexts(cordova, config.getJSONObject("texts"))
                        continue
                    }

                    if (key.equals("userData", ignoreCase = true)) {
                        val user =  data.getJSONObject(key)
                        if (user.length() > 0 ){
                            userData = ParseConfig.setUserData(user)
                        }
                        continue
                    }

                    if (key.equals("uid", ignoreCase = true)) {
                        uid = data.getString(key)
                        continue
                    }

                    if (key.equals("tokenDob", ignoreCase = true)) {
                        tokenDob = data.getString(key)
                        continue
                    }

                }
            } catch (e: JSONException) {
                // Rethrown, so no activity is launched for a call with malformed arguments.
                e.printStackTrace()
                throw e
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ObActivity reports errors with RESULT_OK and a normal finish with RESULT_CANCELED
        when (resultCode) {
            // Any result code other than these two leaves the callback unanswered.
            Activity.RESULT_CANCELED -> {
                callbackContext!!.success()
            }
            Activity.RESULT_OK -> {
                var msg: String? = null
                if (data != null) {
                    msg = data.getStringExtra("resultError")
                }
                if (msg != null) {
                    callbackContext!!.error(msg)
                } else {
                    // Reached when ObActivity finished with RESULT_OK but gave no resultError,
                    // such as a workflow error with a null code.
                    callbackContext!!.error("Error genérico")
                }
            }
        }
    }

    override fun onRestoreStateForActivityResult(state: Bundle, callbackContext: CallbackContext) {
        // Cordova supplies a new callback after the host activity is recreated, so the pending
        // result can still reach JavaScript.
        this.callbackContext = callbackContext
    }
}
