/*
 * Base activity for the onboarding screens. On creation it builds a BAM2 instance for this
 * activity, stores it in ObCore.obBAM, prepares a centred progress dialog and hides any action
 * bar. When the config allows it, a back press opens a cancel confirmation that records BAM events
 * and, on "yes", notifies ObCore.backListener, clears the workflow's steps and calls onClickBack.
 * showProgress and dismissProgress share the one progressDialog made in onCreate, so they do
 * nothing until onCreate has run. loadFragment swaps a fragment into a container.
 */
package com.zenmeto.onboarding

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.util.Log
import android.view.Gravity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.zenmeto.R
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.interactor.BAMDataConexion
import com.zenmeto.onboarding.bam2.presenter.BAM2
import com.zenmeto.onboarding.commons.ObBase
import com.zenmeto.textos.OBStrings

open class ObBaseActivity : BaseActivity(), ObBase.View {

    private var progressDialog : ProgressDialog? = null
    private var transaction : FragmentTransaction? = null
    /**
     * Points at the ObCore singleton, so each activity created overwrites the same shared obBAM
     * reference.
     */
    var obCore : ObCore = ObCore

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // obBAM must be set here before any back handling, because the dialog code dereferences it
        // with !!.
        val dataConexion = BAMDataConexion(environment, ObCore.bamClientId, OBConfig.bearer)
        obCore.obBAM = BAM2.getInstance(this, dataConexion)

        progressDialog = ProgressDialog(this, R.style.AppTheme_Onboarding_AlertDialog)
        progressDialog?.window?.setGravity(Gravity.CENTER)


        hideBar()

    }

    override fun onResume() {
        super.onResume()

    }


    override fun onBackPressed() {
        if (OBConfig.navigationBarBackButtonShow) {
            showCancelProcessDialog()
        }
        // Logged on every back press, whether or not the dialog opens; super.onBackPressed is
        // never called, so the system back action does not run here.
        dobLog?.debug(TAG, "back()")
    }

    override fun showCancelProcessdialog() {
        // The BACK_BUTTON event is recorded as soon as the dialog opens, before the user answers.
        obCore.obBAM!!.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.BACK_BUTTON.type(), false)


        val cancelDialogTitle = SpannableString(OBStrings.cancelProcessAlert.title.text)
        val cancelDialogMessage = SpannableString(OBStrings.cancelProcessAlert.description.text)

        val dialog : AlertDialog
        dialog = AlertDialog.Builder(this)
            .setTitle(
                cancelDialogTitle
            )
            .setMessage(
                cancelDialogMessage
            )
            .setPositiveButton(
                OBStrings.common.yes.text,
                { dialogInterface, i ->
                    obCore.obBAM!!.addEvent(
                        ObEvents.BUTTON_CLICK,
                        ObBamButton.BACK_BUTTON_DIALOGUE_OK.type(), false
                    )
                    // The back listener is notified first, then the workflow's steps are cleared
                    // and onClickBack runs.
                    ObCore.backListener?.onBackFinish("Pulsado boton salir del dialogo")
                    obCore.workflow?.steps?.clear()
                    dobLog?.debug(
                        TAG,
                        "Se ha cancelado el proceso"
                    )
                    onClickBack()
                })
            .setNegativeButton(
                OBStrings.common.no.text,
                { dialogInterface, _ -> dialogInterface.dismiss() }
            )
            .show()

        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawableResource(android.R.color.background_light)
        }

    }

    /**
     * Hides both the framework and the support action bar when present; below JELLY_BEAN nothing
     * is hidden.
     */
    override fun hideBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (actionBar != null) {
                actionBar?.hide()
            }
            if (supportActionBar != null) {
                supportActionBar?.hide()
            }

        }
    }

    /**
     * Does nothing if the dialog is already showing, so repeated calls keep the first message; any
     * exception from showing is logged and swallowed.
     */
    override fun showProgress(text : String?) {

        try {
            if (progressDialog != null && !progressDialog!!.isShowing) {
                if (text != null || text != "") {
                    progressDialog!!.setMessage(text)
                }
                // Non-cancelable, so only dismissProgress closes it.
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "showProgress: $e")
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread, such as ObCore's
     * device-registration callbacks.
     */
    override fun dismissProgress() {
        runOnUiThread {
            if (progressDialog != null && progressDialog!!.isShowing) {
                try {
                    progressDialog!!.cancel()
                } catch (e: Exception) {
                    Log.e("melririx", "excepcion progress: $e")
                }

            }
        }

    }

    /**
     * A null fragment is ignored; otherwise whatever is in containerId is replaced. commit
     * schedules the change rather than applying it at once.
     */
    fun loadFragment(fragment : Fragment?, containerId : Int) {
        if (fragment == null) return
        transaction = supportFragmentManager.beginTransaction()
        transaction!!.replace(containerId, fragment)
        transaction!!.commit()
    }

    companion object {
        private val TAG = "ObBaseActivity"
    }
}
