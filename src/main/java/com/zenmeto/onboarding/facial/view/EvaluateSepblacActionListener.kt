/*
 * Glide listener for a GIF load; both callbacks return false, which leaves Glide's own handling in
 * place, so on success the drawable is still set on the target.
 */
package com.zenmeto.onboarding.facial.view

import android.util.Log
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** The card-turn animation plays once; a failed load is only logged (Glide then shows nothing). */
class EvaluateSepblacActionListener : RequestListener<GifDrawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
        Log.e("VideoSelfieActivity", "flip card animation: $e")
        return false
    }

    override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // A loop count of 1 stops the GIF after a single pass; a null resource is left alone.
        resource?.setLoopCount(1)
        return false
    }
}
