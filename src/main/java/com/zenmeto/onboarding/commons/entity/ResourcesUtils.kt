/*
 * Reads resources and theme attributes through a Context, following attribute references in its
 * theme.
 */
package com.zenmeto.onboarding.commons.entity

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.TypedValue

/** Values of the theme's attributes and resources. */
object ResourcesUtils {

    /**
     * Takes a dimension resource id, not an attribute, and converts it to whole pixels.
     */
    fun getDimenAttributeInPixels(context: Context, dimenId: Int): Int = context.resources.getDimensionPixelSize(dimenId)

    fun getStringAttribute(context: Context, attrId: Int): String {
        val value = TypedValue()
        context.theme.resolveAttribute(attrId, value, true)
        // An empty string comes back when the attribute resolves to no string value.
        return value.string?.toString() ?: ""
    }

    fun getColorAttribute(context: Context, attrId: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attrId, value, true)
        return value.data
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id.
     */
    fun getUri(context: Context, rawResId: Int): Uri? =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + rawResId)
}
