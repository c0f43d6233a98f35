package com.zenmeto.onboarding.commons.entity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.zenmeto.R
import com.zenmeto.onboarding.BaseView
import com.zenmeto.textos.OBStrings

/**
 * Clase de ayuda con los metodos mas utilizados para mostrar u ocultar Views de forma animada
 */
class ViewUtils(private val context: Context) : BaseView {

    interface AnimationFinish {

        /**
         * Listener llamado cuando el view ha terminado de realizar una animacion.
         */
        fun onFinishAnimation()
    }

    /**
     * Metodo que realiza un setVisibility(View.VISIBLE) sobre la View.
     *
     * @param view: View sobre la cual se hara la operacion.
     */
    override fun showView(view: View?) {
        view?.visibility = View.VISIBLE
    }

    /**
     * Metodo que realiza un setVisibility(View.GONE) sobre la View.
     *
     * @param view: View sobre la cual se hara la operacion.
     */
    override fun hideView(view: View?) {
        view?.visibility = View.GONE
    }

    /**
     * Metodo que muestra una View animando el ingreso desde arriba hacia abajo.
     *
     * @param view: View que se quiere mostrar.
     * @param listener: Listener llamado cuando se ha dado por finalizada la animacion.
     */

    override fun showViewAnimatedDown(view: View?, listener: AnimationFinish?) {
        // The view is made visible first, so a view left GONE by the hide animation is brought back.
        // view.animate() returns the view's shared animator, so setListener replaces the listener
        // of any animation already running on it.
        view?.visibility = View.VISIBLE
        view?.animate()
            ?.setDuration(500)
            ?.translationY(0f)
            ?.alpha(1f)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    listener?.onFinishAnimation()
                }
            })
    }

    /**
     * Metodo que oculta una View animando su salida hacia arriba.
     *
     * @param view: View que se quiere ocultar.
     * @param listener: Listener llamado cuando se ha dado por finalizada la animacion.
     */
    override fun hideViewAnimatedUp(view: View?, listener: AnimationFinish?) {
        // The view moves up by its full height as read at call time. A view not laid out yet has
        // height 0 and only fades in place.
        view?.animate()
            ?.setDuration(500)
            ?.translationY(-view.height.toFloat())
            ?.alpha(0f)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Alpha 0 alone would keep the view's layout space and its touches, so it is
                    // set to GONE once the slide ends.
                    view?.visibility = View.GONE
                    listener?.onFinishAnimation()
                }
            })
    }

    /**
     * Metodo que muestra una View animando el ingreso desde abajo hacia arriba.
     *
     * @param view: View que se quiere mostrar.
     */
    override fun showViewAnimatedBottomUp(view: View?) {
        view?.animate()
            ?.setDuration(500)
            ?.translationY(0f)
            ?.alpha(1f)
            ?.setListener(object : AnimatorListenerAdapter() {
                // The view becomes visible when the animation starts, so the whole slide is seen.
                // The hide animation instead changes visibility only at the end.
                override fun onAnimationStart(animation: Animator) {
                    view?.visibility = View.VISIBLE
                }
            })
    }


    /**
     * Metodo que muestra un Toast en el centro de la pantalla con un texto y tiempo dado.
     *
     * @param text: Texto que se quiere mostrar en el toast.
     * @param duration: Tiempo que durara el toast en la pantalla.
     */
    override fun showCenterToast(text: String?, duration: Int) {
        // The context must be an Activity, or this cast throws ClassCastException.
        val toast = buildCustomToast(context as Activity, text)

        // Repite el toast cada segundo hasta cumplir la duracion indicada
        object : CountDownTimer(duration.toLong(), 1000) {
            // The first tick fires right at start, then one every second. A duration of 3000 shows
            // the toast at about 0, 1000 and 2000 ms, and onFinish then cancels it. A duration of
            // zero or less gives no tick, so the toast never appears.
            override fun onTick(millisUntilFinished: Long) {
                toast.show()
            }

            override fun onFinish() {
                toast.cancel()
            }
        }.start()
    }

    private fun buildCustomToast(activity: Activity, text: String?): Toast {
        val inflater = activity.layoutInflater
        val toastLayout = inflater.inflate(R.layout.view_center_toast, null)
        val textView = toastLayout.findViewById<View>(R.id.customToastText) as AppCompatTextView

        textView.setTextColor(activity.resources.getColor(R.color.colorCenterText))
        // A null text falls back to a fixed label, and text longer than one line is cut.
        textView.text = text ?: OBStrings.view.selfieVideo.infoLabel.turnDocumentSide.text
        textView.maxLines = 1

        // Create toast from custom layout && Set toast layout

        val toast = Toast(activity.applicationContext)
        // The toast shows the inflated custom layout instead of the default toast look.
        toast.view = toastLayout
        toast.setGravity(Gravity.CENTER, 0, 0)

        return toast
    }

}
