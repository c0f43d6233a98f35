/*
 * Holds the resource IDs that style the onboarding UI, grouped into nested singleton objects by UI
 * element: fonts, colors, drawables, theme attributes and raw animation files. Every entry except
 * the private flag in frameDetector is a public var. Any caller can therefore swap an ID at
 * runtime, and the change is shared by the whole process. Values are plain Int references that are
 * resolved later through Android resources. Nothing here loads or checks them, so an override must
 * point at a resource of the matching type.
 */
package com.zenmeto.onboarding.resources.styles

import android.view.Gravity
import com.zenmeto.R

object ObStyles {

    var defaultFont: Int = R.font.poppins_regular
    var regular: Int = R.font.poppins_regular
    var italicFont: Int = R.font.poppins_light
    var nfcInfoFont: Int = R.font.poppins_regular
    var titleFont: Int = R.font.poppins_bold
    var titleColor = R.color.colorPrimary
    /**
     * This is an android.view.Gravity flag, not a resource ID, so it belongs in gravity setters
     * rather than resource lookups.
     */
    var textAlignment = Gravity.CENTER
    var primaryColor = R.color.colorPrimary
    /**
     * Despite the color-style name, this holds a drawable ID, so it must be loaded as a drawable,
     * not as a color.
     */
    var warningErrorImageColor: Int = R.drawable.ic_warning_red

    object navigationBar {
        var show: Boolean = true
        var headerImage: Int = R.drawable.toolbar_generic_melririx

        object backButton {
            var backButton = true
        }

        var backButtonImage: Int = R.drawable.ic_back
        var backgroundColor = R.color.colorPrimary
    }

    object statusBar {
        var statusBar = true
    }

    object logo {
        /**
         * These three are theme attribute IDs. They must be resolved against the current theme to
         * get the actual drawable, unlike the direct drawable IDs below them.
         */
        var iconFrontIDImage: Int = R.attr.iconDocumentFront
        var iconReverseIDImage: Int = R.attr.iconDocumentBack
        var iconSelfieImageAttr: Int = R.attr.iconSelfieImage
        var iconPassportImage: Int = R.drawable.ic_passport
        var iconNFCImage: Int = R.drawable.ic_nfc
        var tickImage: Int = R.drawable.check_bottom
    }

    object frameDetector {
        object flashButton {
            private const val flashButton = false
        }

        object captureState {
            var capturedColor = R.color.colorDetectionSuccess
        }
    }

    object bigToast {
        var backgroundColor = R.color.transparent_black

        object message {
            var messageBackgroundColor = R.color.transparent_black
            var messageTextColor = R.color.white
        }
    }

    object snackbar {
        var infoBackgroundColor = R.color.colorDetectionNormal
        var errorBackgroundColor = R.color.colorDetectionError
    }

    object button {
        object primary {
            var font = R.font.poppins_bold
            var backgroundColor = R.color.colorPrimary
            var textColor = R.color.white
            var borderColor = R.color.colorPrimary
        }
    }

    object animation {
        object info {
            /**
             * These are raw resource IDs, opened as files rather than inflated as drawables.
             */
            var manualCaptureID: Int = R.raw.instructionsscandocfront
            var manualCaptureIDReverse: Int = R.raw.instructionsscandocback
            var instructionsscanpassport: Int = R.raw.instructionsscanpassport
            var mrzCaptureID: Int = R.raw.dnimrz
            var selfie: Int = R.raw.s_selfie
            var mrzCapturePassport: Int = R.raw.passportmrz
            var videoSelfie: Int = R.raw.instructionsfacial
        }

        object nfc {
            object id {
                var animation1: Int = R.raw.dni_nfcback
                var animation2: Int = R.raw.mobile_cover
                var animation3: Int = R.raw.dni_checksymbol
                var animation4: Int = R.raw.dni_nfcslide
                var animation5: Int = R.raw.dni_nfconemore
                var animation6: Int = R.raw.dni_nfcfront
            }

            object passport {
                var animation1: Int = R.raw.passport_nfcback
                var animation2: Int = R.raw.passport_nfcopen
                var animation3: Int = R.raw.passport_checksymbol
                var animation4: Int = R.raw.passport_cover
                var animation5: Int = R.raw.p_nfcslide
                var animation6: Int = R.raw.passport_nfconemore
                var animarion7: Int = R.raw.passport_nfcfront
            }

            object nfcInfo {
                var animation1: Int = R.raw.nfc_info_gif
                var animation2: Int = R.raw.nfc_info_gif_reading
                /**
                 * This is a drawable ID rather than a raw resource, so it needs a different loader
                 * from the two entries above.
                 */
                var animation3: Int = R.drawable.check_gif
            }
        }

        object video {
            /**
             * flipCard is a raw file, while the two card faces below are drawables.
             */
            var flipCard = R.raw.flip_card
            var frontFlipCard = R.drawable.flip_card_front
            var backFlipCard = R.drawable.flip_card_back
        }
    }
}
