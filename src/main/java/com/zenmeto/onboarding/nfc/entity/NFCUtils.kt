/*
 * Wraps the device's default NFC adapter for one activity. enableDispatch turns on reader mode or
 * foreground dispatch, and disableDispatch turns both off. The static checks ask whether an
 * adapter exists and whether it is switched on. On a device with no adapter, both instance methods
 * return without doing anything.
 */
package com.zenmeto.onboarding.nfc.entity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep

/**
 * Delivers the document's chip to [activity] while it is in front: through reader mode to the
 * callback, or, with no callback, through foreground dispatch to the activity's onNewIntent.
 */
class NFCUtils(private val activity: Activity) {

    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)

    fun enableDispatch(callback: NfcAdapter.ReaderCallback?) {
        val nfc = adapter ?: return
        if (callback != null) {
            // Polls only NFC-A and NFC-B tags and skips the NDEF check, so the tag reaches the
            // callback without an NDEF read first.
            nfc.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        } else {
            // SINGLE_TOP sends the intent to the running activity's onNewIntent instead of
            // starting a new instance.
            val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
            // The tech list limits dispatch to tags that offer IsoDep.
            nfc.enableForegroundDispatch(activity, pending, null, arrayOf(arrayOf(IsoDep::class.java.name)))
        }
    }

    fun disableDispatch() {
        val nfc = adapter ?: return
        // Turns off both modes, since nothing here records which one enableDispatch chose.
        nfc.disableReaderMode(activity)
        nfc.disableForegroundDispatch(activity)
    }

    companion object {
        @JvmStatic
        fun isNfcAvailable(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context) != null

        @JvmStatic
        fun isNfcEnabled(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
    }
}
