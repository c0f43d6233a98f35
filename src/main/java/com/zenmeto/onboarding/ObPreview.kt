/*
 * Global flags for document and selfie previews, both on by default.
 */
package com.zenmeto.onboarding

object ObPreview {
    @Suppress("MemberVisibilityCanBePrivate")
    var previewDocument: Boolean = true
    @Suppress("MemberVisibilityCanBePrivate")
    var previewSelfie: Boolean = true
}
