/*
 * Keeps a process-wide table of display texts as mutable text properties on enum constants, nested
 * by screen and topic, and fills that table from Android string resources. Each constant is
 * created with a constructor default, and initObString replaces it with a value read through
 * Context.getString, so initObString has to run before any code reads a text. Because enum
 * constants are singletons, each assignment is seen by every reader in the process, and a later
 * call overwrites the earlier values in place. Most constants carry one String, but
 * view.error.description carries an ordered List of Title objects, each built from a heading and
 * sometimes given a list of subtitle strings. The plain classes only group the enums, since Kotlin
 * nested classes need no outer instance.
 */
package com.zenmeto.textos

import android.content.Context

import com.zenmeto.R

/**
 * A Kotlin object, so there is one instance per class loader; it declares no fields of its own,
 * and all state lives in the enum constants it scopes.
 */
object OBStrings {
    /**
     * Every enum here declares text as var, which is what lets initObString replace the
     * constructor value after the enum class is initialized; with val those assignments would not
     * compile. initObString refers to constants by name, so reordering them changes ordinal() and
     * values() order but not which text each one receives.
     */
    enum class steps(var text: String){
        idObverse(""),
        idReverse(""),
        selfieVideo(""),
        readNFC(""),
        selfie(""),
        passport(""),
        certificate("")
    }
    /**
     * Top-level error enum; inside initObString the bare name error resolves to this one, while
     * view.error is a different enum with its own title constant, so references must say which one
     * they mean.
     */
    enum class error(var text: String){
        noConnection(""),
        errorTitle(""),
    }
    /**
     * Title and description of the cancel alert, each set from its own resource.
     */
    enum class cancelProcessAlert(var text: String){
        title(""),
        description(""),
    }
    /**
     * Shared short words; groups such as view.info.mrzID and permission declare their own button
     * texts, so changing these does not change those.
     */
    enum class common(var text: String){
        ok(""),
        yes(""),
        no(""),
        cancel(""),
        retry(""),
    }

    /**
     * Plain class used only as a namespace: its nested enums and classes are static in Kotlin, so
     * paths like view.start.title need no view instance, and this file never creates one.
     */
    class view{
        /**
         * Start screen texts; initObString sets all three from resources of the same group.
         */
        enum class start(var text: String){
            title(""),
            description(""),
            button(""),
        }
        /**
         * Namespace for the per-step info screens; each enum in it has title, description and
         * button, and only mrzID adds the three dialog entries titleDialog, btnContinue and
         * btnCancel.
         */
        class info{
            enum class mrzID(var text: String){
                title(""),
                description(""),
                button(""),
                titleDialog(""),
                btnContinue(""),
                btnCancel("")
            }
            enum class mrzPassport(var text: String){
                title(""),
                description(""),
                button(""),
            }
            enum class selfie(var text: String){
                title(""),
                description(""),
                button(""),
            }
            enum class selfieVideo(var text: String){
                title(""),
                description(""),
                button(""),
            }
            enum class captureID(var text: String){
                title(""),
                description(""),
                button(""),
            }
            enum class captureIDReverse(var text: String){
                title(""),
                description(""),
                button(""),
            }
            enum class capturePassport(var text: String){
                title(""),
                description(""),
                button(""),
            }
        }
        /**
         * An enum that declares one constant and then a nested type; captureCheck.values()
         * therefore holds only title, while the ok and retry texts belong to the separate enum
         * captureCheck.button.
         */
        enum class captureCheck(var text: String){
            title(""),
            /**
             * This semicolon ends the entry list; Kotlin requires it whenever an enum body goes on
             * to declare members, here the nested enum, after its constants.
             */
            ;
            /**
             * A nested enum, not a constant of captureCheck: captureCheck.button.ok is reached
             * through the type name, and its text is set independently of captureCheck.title.
             */
            enum class button(var text: String){
                ok(""),
                retry(""),
            }
        }
        /**
         * Four message constants; initObString fills noDetection from a resource in the
         * selfie-video status label group, not from a snackbar-named one.
         */
        enum class snackbar(var text: String){
            onlyOneFace(""),
            moreNear(""),
            moreFurther(""),
            noDetection(""),
        }
        /**
         * These names also occur as constants of voice, but they are separate constants in a
         * separate enum, read from different resources.
         */
        enum class bigToast(var text: String){
            downDevice(""),
            rotateFace(""),
        }
        /**
         * Its only own constant is the help button text; the help texts per topic sit in four
         * nested enums. id and passport have a title and four descriptions each, selfie and
         * selfieVideo a title and five, so code walking them should use values() rather than a
         * fixed count.
         */
        enum class help(var text: String){
            button(""),
            /**
             * Same entry-list terminator as in captureCheck, needed before the nested enums that
             * follow.
             */
            ;
            enum class id(var text: String){
                title(""),
                description1(""),
                description2(""),
                description3(""),
                description4("")
            }
            enum class passport(var text: String){
                title(""),
                description1(""),
                description2(""),
                description3(""),
                description4("")
            }
            enum class selfie(var text: String){
                title(""),
                description1(""),
                description2(""),
                description3(""),
                description4(""),
                description5(""),
            }
            enum class selfieVideo(var text: String){
                title(""),
                description1(""),
                description2(""),
                description3(""),
                description4(""),
                description5(""),
            }
        }
        /**
         * Namespace with two three-text enums; initObString fills their button texts from the
         * close-instructions resources, not from resources named after the preview.
         */
        class capturePreview{
            enum class selfie(var text: String){
                title(""),
                description(""),
                button(""),
            }
            enum class doc(var text: String){
                title(""),
                description(""),
                button(""),
            }
        }
        /**
         * Namespace for the two-sided card texts: title has front and reverse, filterLabel adds
         * manualCapture, and infoLabel holds eight messages, each set from a card-named resource.
         */
        class card{
            enum class title(var text: String){
                front(""),
                reverse("")
            }
            enum class filterLabel(var text: String){
                front(""),
                reverse(""),
                manualCapture("")
            }
            enum class infoLabel(var text: String){
                front(""),
                frontFinished(""),
                reverse(""),
                reverseFinished(""),
                upload(""),
                moreAdjust(""),
                moreNear(""),
                success(""),
            }
        }
        /**
         * The enum's own single constant title is distinct from passport.filterLabel.title and
         * passport.infoLabel.title, which belong to the nested enums of the same name;
         * initObString reads the three from three different resources.
         */
        enum class passport(var text: String){
            title(""),
            ;
            enum class filterLabel(var text: String){
                title(""),
            }
            enum class infoLabel(var text: String){
                finished(""),
                title(""),
                upload(""),
                success("")
            }
        }
        /**
         * Same shape as passport, constant for constant, and filled from the certificate
         * resources; adding a constant to one of the two does not add it to the other.
         */
        enum class certificate(var text: String){
            title(""),
            ;
            enum class filterLabel(var text: String){
                title(""),
            }
            enum class infoLabel(var text: String){
                finished(""),
                title(""),
                upload(""),
                success("")
            }
        }
        /**
         * Unlike passport and certificate, this enum has no filterLabel; its infoLabel has four
         * constants, manual among them.
         */
        enum class selfie(var text: String){
            title(""),
            ;
            enum class infoLabel(var text: String){
                title(""),
                upload(""),
                success(""),
                manual(""),
            }
        }
        /**
         * The filterLabel inside this enum is a plain class, not an enum, so it has no constants
         * and only scopes turnTo; view.selfieVideo.filterLabel.turnTo.obverse therefore passes
         * through an enum, a class and a second enum.
         */
        enum class selfieVideo(var text: String){
            title(""),
            ;
            class filterLabel{
                enum class turnTo(var text: String){
                    obverse(""),
                    reverse(""),
                }
            }
            /**
             * Six status texts for the selfie-video screen, each set from its own resource.
             */
            enum class infoLabel(var text: String){
                title(""),
                success(""),
                upload(""),
                warning(""),
                turnDocumentSide(""),
                waitingFace("")
            }
            /**
             * Single-constant enum; its text is assigned with the other selfieVideo texts.
             */
            enum class warningToast(var text: String){
                bandwidth("")
            }
        }
        /**
         * Two own constants, then nested enums of different sizes: id has five numbered texts and
         * passport six.
         */
        enum class nfcInfo(var text: String){
            title(""),
            button(""),
            ;
            enum class id(var text: String){
                text1(""),
                text2(""),
                text3(""),
                text4(""),
                text5(""),
            }
            enum class passport(var text: String){
                text1(""),
                text2(""),
                text3(""),
                text4(""),
                text5(""),
                text6(""),
            }
            /**
             * Three dialog button texts, set from the nfc info dialog resources.
             */
            enum class dialogInfo(var text: String){
                buttonContinue(""),
                buttonStart(""),
                buttonBack(""),
            }
        }
        /**
         * Eight own constants, then the readerModal and nfcSteps enums; titleMrz is read from an
         * MRZ-capture resource, the rest from NFC-capture ones.
         */
        enum class nfcCapture(var text: String)  {
            titleMrz(""),
            title(""),
            description(""),
            descriptionError(""),
            descriptionDialog(""),
            descriptionDialog2(""),
            buttonDialog(""),
            button(""),
            /**
             * Entry-list terminator, needed because nested enums follow.
             */
            ;
            /**
             * Nine reader messages; they are plain Strings, so nothing here ties them to a
             * particular reader state.
             */
            enum class readerModal(var text: String)  {
                keepDocumentCloser(""),
                verifyingDocument(""),
                reading(""),
                tagNoValid(""),
                moreThanOneTagFound(""),
                connectionError(""),
                invalidMRZ(""),
                responseError(""),
                success("")
            }
            /**
             * Four step labels, set from resources of the same group.
             */
            enum class nfcSteps(var text: String)  {
                accessControl(""),
                personalData(""),
                facePicture(""),
                chipVerify(""),
            }
        }
        /**
         * End screen title, description and button.
         */
        enum class end(var text: String){
            title(""),
            description(""),
            button(""),
        }
        /**
         * Holds three String texts of its own, while description is a nested enum whose text is a
         * List of Title instead of a String.
         */
        enum class error(var text: String){
            title(""),
            retryButton(""),
            lastRetryButton(""),
            ;
            /**
             * Each constant starts with an empty list from listOf() and is replaced in
             * initObString by an ArrayList, which still fits the declared List<Title> type;
             * readers see it only as List, so they cannot add to it without a cast. The list order
             * is the order the Title objects are passed to arrayListOf.
             */
            enum class description(var text: List<Title>){
                connectionError(listOf()),
                documentCheckError(listOf()),
                timeoutFacialError(listOf()),
                nfcReadError(listOf()),
                youngerUser(listOf()),
                cardBackground(listOf()),
                selfieBackground(listOf()),
                videoSelfieConnectionError(listOf()),
                mrzScanTimeout(listOf()),
                workflowError(listOf()),
                newDeviceFlowError(listOf()),
                permissionsRejected(listOf()),
                selfieNoFace(listOf()),
                antispoofing(listOf()),
                antispoofingAgeRange(listOf()),
            }
        }
    }
    /**
     * Namespace for three permission texts groups, each with title, body, accept and cancel, all
     * four read from resources of the matching group.
     */
    class permission{
        enum class permissionCamera(var text: String){
            title(""),
            body(""),
            accept(""),
            cancel(""),
        }
        enum class permissionAudio(var text: String){
            title(""),
            body(""),
            accept(""),
            cancel(""),
        }
        enum class permissionReadMrz(var text: String){
            title(""),
            body(""),
            accept(""),
            cancel(""),
        }
    }
    /**
     * Single-constant enum whose text is assigned in initObString like the display texts.
     */
    enum class preferences(var text: String){
        file_key("")
    }
    /**
     * Fifteen constants, including manual and video-selfie variants of the id entries, each paired
     * with its own resource in initObString.
     */
    enum class voice(var text: String){
        idFront(""),
        idFrontManual(""),
        idBack(""),
        idBackManual(""),
        passport(""),
        certificate(""),
        mrzID(""),
        mrzPassport(""),
        nfc(""),
        selfie(""),
        manualSelfie(""),
        videoSelfieIDFront(""),
        videoSelfieIDBack(""),
        downDevice(""),
        rotateFace(""),
    }
    /**
     * Seven constants, filled in initObString in an order that differs from this declaration
     * order.
     */
    enum class androidNFC(var text: String){
        nfcDisabledInstructionsNotAvaliable(""),
        nfcDisabledInstructionsFunctionalituNotAcaliable(""),
        nfcDisabledInstructionsReturn(""),
        nfcVerifying(""),
        nfcSettingsInstructionsTitle(""),
        nfcSettingsInstructionsDescription(""),
        nfcSettingsInstructionsButton(""),
    }
    /**
     * Copies the texts from the app's string resources into the enum constants. Context.getString
     * resolves each id against that Context's current configuration, so the locale in effect for
     * the Context decides the language stored. Only the strings are kept, never the Context.
     * Readers that run before this call see the constructor defaults; calling it again, for
     * instance with a Context of another configuration, overwrites each value in place. No
     * assignment reads another, so the order inside the method only matters for readers running at
     * the same time.
     */
    fun initObString(context: Context){
        // Each line pairs one constant with one generated R.string id; removing a resource makes
        // the build fail at that line instead of failing at run time.
        steps.idObverse.text = context.getString(R.string.melririx_steps_id_obverse)
        steps.idReverse.text = context.getString(R.string.melririx_steps_id_reverse)
        steps.selfieVideo.text = context.getString(R.string.melririx_steps_selfie_video)
        steps.readNFC.text = context.getString(R.string.melririx_steps_read_nfc)
        steps.selfie.text = context.getString(R.string.melririx_steps_selfie)
        steps.passport.text = context.getString(R.string.melririx_steps_passport)
        steps.certificate.text = context.getString(R.string.melririx_steps_certificate)
        // Here error and common resolve to the top-level enums of this object, not to view.error.
        error.noConnection.text = context.getString(R.string.melririx_error_no_connection)
        error.errorTitle.text = context.getString(R.string.melririx_error_error_title)
        cancelProcessAlert.title.text = context.getString(R.string.melririx_cancel_process_alert_title)
        cancelProcessAlert.description.text = context.getString(R.string.melririx_cancel_process_alert_description)
        common.ok.text = context.getString(R.string.melririx_common_ok)
        common.yes.text = context.getString(R.string.melririx_common_yes)
        common.no.text = context.getString(R.string.melririx_common_no)
        common.cancel.text = context.getString(R.string.melririx_common_cancel)
        common.retry.text = context.getString(R.string.melririx_common_retry)
        // From here on the view namespace is filled group by group.
        view.start.title.text = context.getString(R.string.melririx_view_start_title)
        view.start.description.text = context.getString(R.string.melririx_view_start_description)
        view.start.button.text = context.getString(R.string.melririx_view_start_button)
        // mrzID receives six texts here, its three dialog entries included; the other info enums
        // below receive three each.
        view.info.mrzID.title.text = context.getString(R.string.melririx_view_info_mrz_id_title)
        view.info.mrzID.description.text = context.getString(R.string.melririx_view_info_mrz_id_description)
        view.info.mrzID.button.text = context.getString(R.string.melririx_view_info_mrz_id_button)
        view.info.mrzID.titleDialog.text = context.getString(R.string.melririx_view_info_mrz_tittle_dialog)
        view.info.mrzID.btnContinue.text = context.getString(R.string.melririx_view_info_mrz_continue_button)
        view.info.mrzID.btnCancel.text = context.getString(R.string.melririx_view_info_mrz_cancel_button)
        view.info.mrzPassport.title.text = context.getString(R.string.melririx_view_info_mrz_passport_title)
        view.info.mrzPassport.description.text = context.getString(R.string.melririx_view_info_mrz_passport_description)
        view.info.mrzPassport.button.text = context.getString(R.string.melririx_view_info_mrz_passport_button)
        view.info.selfie.title.text = context.getString(R.string.melririx_view_info_selfie_title)
        view.info.selfie.description.text = context.getString(R.string.melririx_view_info_selfie_description)
        view.info.selfie.button.text = context.getString(R.string.melririx_view_info_selfie_button)
        view.info.selfieVideo.title.text = context.getString(R.string.melririx_view_info_selfie_video_title)
        view.info.selfieVideo.description.text = context.getString(R.string.melririx_view_info_selfie_video_description)
        view.info.selfieVideo.button.text = context.getString(R.string.melririx_view_info_selfie_video_button)
        view.info.captureID.title.text = context.getString(R.string.melririx_view_info_capture_id_title)
        view.info.captureID.description.text = context.getString(R.string.melririx_view_info_capture_id_description)
        view.info.captureID.button.text = context.getString(R.string.melririx_view_info_capture_id_button)
        view.info.captureIDReverse.title.text = context.getString(R.string.melririx_view_info_capture_id_reverse_title)
        view.info.captureIDReverse.description.text = context.getString(R.string.melririx_view_info_capture_id_reverse_description)
        view.info.captureIDReverse.button.text = context.getString(R.string.melririx_view_info_capture_id_reverse_button)
        view.info.capturePassport.title.text = context.getString(R.string.melririx_view_info_capture_passport_title)
        view.info.capturePassport.description.text = context.getString(R.string.melririx_view_info_capture_passport_description)
        view.info.capturePassport.button.text = context.getString(R.string.melririx_view_info_capture_passport_button)
        // The check screen title and its nested button enum are filled from image-preview
        // resources; the three values are written through two different enum types.
        view.captureCheck.title.text = context.getString(R.string.melririx_details_image_preview)
        view.captureCheck.button.ok.text = context.getString(R.string.melririx_btn_continue_imagen_preview)
        view.captureCheck.button.retry.text = context.getString(R.string.melririx_btn_repeat_imagen_preview)
        // noDetection takes the selfie-video status label resource, as noted on the enum.
        view.snackbar.onlyOneFace.text = context.getString(R.string.melririx_view_snackbar_only_one_face)
        view.snackbar.moreNear.text = context.getString(R.string.melririx_view_snackbar_more_near)
        view.snackbar.moreFurther.text = context.getString(R.string.melririx_view_snackbar_more_further)
        view.snackbar.noDetection.text = context.getString(R.string.melririx_view_selfie_video_status_label_no_detection)
        view.bigToast.downDevice.text = context.getString(R.string.melririx_view_big_toast_down_device)
        view.bigToast.rotateFace.text = context.getString(R.string.melririx_view_big_toast_rotate_face)
        // Help texts by topic, filled in numbered order; selfie and selfieVideo carry a fifth
        // description that id and passport lack.
        view.help.id.title.text = context.getString(R.string.melririx_view_help_id_title)
        view.help.id.description1.text = context.getString(R.string.melririx_view_help_id_description1)
        view.help.id.description2.text = context.getString(R.string.melririx_view_help_id_description2)
        view.help.id.description3.text = context.getString(R.string.melririx_view_help_id_description3)
        view.help.id.description4.text = context.getString(R.string.melririx_view_help_id_description4)
        view.help.passport.title.text = context.getString(R.string.melririx_view_help_passport_title)
        view.help.passport.description1.text = context.getString(R.string.melririx_view_help_passport_description1)
        view.help.passport.description2.text = context.getString(R.string.melririx_view_help_passport_description2)
        view.help.passport.description3.text = context.getString(R.string.melririx_view_help_passport_description3)
        view.help.passport.description4.text = context.getString(R.string.melririx_view_help_passport_description4)
        view.help.selfie.title.text = context.getString(R.string.melririx_view_help_selfie_title)
        view.help.selfie.description1.text = context.getString(R.string.melririx_view_help_selfie_description1)
        view.help.selfie.description2.text = context.getString(R.string.melririx_view_help_selfie_description2)
        view.help.selfie.description3.text = context.getString(R.string.melririx_view_help_selfie_description3)
        view.help.selfie.description4.text = context.getString(R.string.melririx_view_help_selfie_description4)
        view.help.selfie.description5.text = context.getString(R.string.melririx_view_help_selfie_description5)
        view.help.selfieVideo.title.text = context.getString(R.string.melririx_view_help_selfie_video_title)
        view.help.selfieVideo.description1.text = context.getString(R.string.melririx_view_help_selfie_video_description1)
        view.help.selfieVideo.description2.text = context.getString(R.string.melririx_view_help_selfie_video_description2)
        view.help.selfieVideo.description3.text = context.getString(R.string.melririx_view_help_selfie_video_description3)
        view.help.selfieVideo.description4.text = context.getString(R.string.melririx_view_help_selfie_video_description4)
        view.help.selfieVideo.description5.text = context.getString(R.string.melririx_view_help_selfie_video_description5)
        // The help enum's own button constant is set after its nested enums; this is harmless
        // because each write targets a separate constant.
        view.help.button.text = context.getString(R.string.melririx_view_help_default_button)
        // Both preview enums get their button texts from close-instructions resources.
        view.capturePreview.doc.title.text = context.getString(R.string.melririx_view_manual_capture_preview_title)
        view.capturePreview.doc.description.text = context.getString(R.string.melririx_view_manual_capture_preview_description)
        view.capturePreview.doc.button.text = context.getString(R.string.melririx_btn_close_instructions_camera)
        view.capturePreview.selfie.title.text = context.getString(R.string.melririx_view_manual_capture_selfie_preview_title)
        view.capturePreview.selfie.description.text = context.getString(R.string.melririx_view_manual_capture_selfie_preview_description)
        view.capturePreview.selfie.button.text = context.getString(R.string.melririx_btn_close_selfie_instructions_camera)
        // Card texts: two titles, three filter labels and eight info labels.
        view.card.title.front.text = context.getString(R.string.melririx_view_card_title_front)
        view.card.title.reverse.text = context.getString(R.string.melririx_view_card_title_reverse)
        view.card.filterLabel.front.text = context.getString(R.string.melririx_view_card_title_label_front)
        view.card.filterLabel.reverse.text = context.getString(R.string.melririx_view_card_title_label_reverse)
        view.card.filterLabel.manualCapture.text = context.getString(R.string.melririx_view_card_title_label_manual_capture)
        view.card.infoLabel.front.text = context.getString(R.string.melririx_view_card_info_label_front)
        view.card.infoLabel.frontFinished.text = context.getString(R.string.melririx_view_card_info_label_front_finished)
        view.card.infoLabel.reverse.text = context.getString(R.string.melririx_view_card_info_label_reverse)
        view.card.infoLabel.reverseFinished.text = context.getString(R.string.melririx_view_card_info_label_reverse_finished)
        view.card.infoLabel.upload.text = context.getString(R.string.melririx_view_card_info_label_upload)
        view.card.infoLabel.moreAdjust.text = context.getString(R.string.melririx_view_card_info_label_more_adjust)
        view.card.infoLabel.moreNear.text = context.getString(R.string.melririx_view_card_info_label_more_near)
        view.card.infoLabel.success.text = context.getString(R.string.melririx_view_card_info_label_success)
        // Nested label texts first, the enum's own title last.
        view.passport.filterLabel.title.text = context.getString(R.string.melririx_view_passport_filter_label_title)
        view.passport.infoLabel.finished.text = context.getString(R.string.melririx_view_passport_info_label_finished)
        view.passport.infoLabel.title.text = context.getString(R.string.melririx_view_passport_info_label_title)
        view.passport.infoLabel.upload.text = context.getString(R.string.melririx_view_passport_info_label_upload)
        view.passport.infoLabel.success.text = context.getString(R.string.melririx_view_passport_info_label_success)
        // The own constant of view.passport, read from a default-title resource and separate from
        // the two nested title constants above.
        view.passport.title.text = context.getString(R.string.melririx_view_passport_default_title)
        // Mirrors the passport block above, constant for constant.
        view.certificate.filterLabel.title.text = context.getString(R.string.melririx_view_certificate_filter_label_title)
        view.certificate.infoLabel.finished.text = context.getString(R.string.melririx_view_certificate_info_label_finished)
        view.certificate.infoLabel.title.text = context.getString(R.string.melririx_view_certificate_info_label_title)
        view.certificate.infoLabel.upload.text = context.getString(R.string.melririx_view_certificate_info_label_upload)
        view.certificate.infoLabel.success.text = context.getString(R.string.melririx_view_certificate_info_label_success)
        view.certificate.title.text = context.getString(R.string.melririx_view_certificate_default_title)
        // Selfie info labels, then the own title of view.selfie.
        view.selfie.infoLabel.title.text = context.getString(R.string.melririx_view_selfie_info_label_title)
        view.selfie.infoLabel.upload.text = context.getString(R.string.melririx_view_selfie_info_label_upload)
        view.selfie.infoLabel.success.text = context.getString(R.string.melririx_view_selfie_info_label_success)
        view.selfie.infoLabel.manual.text = context.getString(R.string.melririx_view_selfie_manual)
        view.selfie.title.text = context.getString(R.string.melririx_view_selfie_default_title)
        // The path goes through the plain class filterLabel inside the selfieVideo enum to reach
        // the turnTo enum.
        view.selfieVideo.filterLabel.turnTo.obverse.text = context.getString(R.string.melririx_view_selfie_video_filter_label_turn_to_obverse)
        view.selfieVideo.filterLabel.turnTo.reverse.text = context.getString(R.string.melririx_view_selfie_video_filter_label_turn_to_reverse)
        view.selfieVideo.infoLabel.title.text = context.getString(R.string.melririx_view_selfie_video_info_label_title)
        view.selfieVideo.infoLabel.success.text = context.getString(R.string.melririx_view_selfie_video_info_label_success)
        view.selfieVideo.infoLabel.upload.text = context.getString(R.string.melririx_view_selfie_video_info_label_upload)
        view.selfieVideo.infoLabel.warning.text = context.getString(R.string.melririx_view_selfie_video_info_label_warning)
        view.selfieVideo.infoLabel.turnDocumentSide.text = context.getString(R.string.melririx_view_selfie_video_info_label_turn_documentSide)
        view.selfieVideo.infoLabel.waitingFace.text = context.getString(R.string.melririx_view_selfie_video_info_label_waiting_face)
        view.selfieVideo.warningToast.bandwidth.text = context.getString(R.string.melririx_view_selfie_video_warning_toast_bandwidth)
        // Own title of view.selfieVideo, set after its nested texts.
        view.selfieVideo.title.text = context.getString(R.string.melririx_view_selfie_video_dfault_title)
        // Five numbered texts for id; the passport block below has six.
        view.nfcInfo.id.text1.text = context.getString(R.string.melririx_view_nfc_info_id_text1)
        view.nfcInfo.id.text2.text = context.getString(R.string.melririx_view_nfc_info_id_text2)
        view.nfcInfo.id.text3.text = context.getString(R.string.melririx_view_nfc_info_id_text3)
        view.nfcInfo.id.text4.text = context.getString(R.string.melririx_view_nfc_info_id_text4)
        view.nfcInfo.id.text5.text = context.getString(R.string.melririx_view_nfc_info_id_text5)
        view.nfcInfo.passport.text1.text = context.getString(R.string.melririx_view_nfc_info_passport_text1)
        view.nfcInfo.passport.text2.text = context.getString(R.string.melririx_view_nfc_info_passport_text2)
        view.nfcInfo.passport.text3.text = context.getString(R.string.melririx_view_nfc_info_passport_text3)
        view.nfcInfo.passport.text4.text = context.getString(R.string.melririx_view_nfc_info_passport_text4)
        view.nfcInfo.passport.text5.text = context.getString(R.string.melririx_view_nfc_info_passport_text5)
        view.nfcInfo.passport.text6.text = context.getString(R.string.melririx_view_nfc_info_passport_text6)
        // Dialog button texts, then the nfcInfo enum's own title and button.
        view.nfcInfo.dialogInfo.buttonContinue.text = context.getString(R.string.melririx_view_nfc_info_dialog_continue)
        view.nfcInfo.dialogInfo.buttonStart.text = context.getString(R.string.melririx_view_nfc_info_dialog_start)
        view.nfcInfo.dialogInfo.buttonBack.text = context.getString(R.string.melririx_view_nfc_info_dialog_back)
        view.nfcInfo.title.text = context.getString(R.string.melririx_view_nfc_info_default_title)
        view.nfcInfo.button.text = context.getString(R.string.melririx_view_nfc_info_default_button)
        // Nine reader messages, one resource each.
        view.nfcCapture.readerModal.keepDocumentCloser.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_keep_document_closer)
        view.nfcCapture.readerModal.verifyingDocument.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_verifying_document)
        view.nfcCapture.readerModal.reading.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_reading)
        view.nfcCapture.readerModal.tagNoValid.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_tag_no_valid)
        view.nfcCapture.readerModal.moreThanOneTagFound.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_more_than_one_tag_found)
        view.nfcCapture.readerModal.connectionError.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_connection_error)
        view.nfcCapture.readerModal.invalidMRZ.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_invalid_mrz)
        view.nfcCapture.readerModal.responseError.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_response_error)
        view.nfcCapture.readerModal.success.text = context.getString(R.string.melririx_view_nfc_capture_read_modal_success)
        // Four step labels.
        view.nfcCapture.nfcSteps.accessControl.text = context.getString(R.string.melririx_view_nfc_capture_nfc_steps_accessControl)
        view.nfcCapture.nfcSteps.personalData.text = context.getString(R.string.melririx_view_nfc_capture_nfc_steps_personalData)
        view.nfcCapture.nfcSteps.facePicture.text = context.getString(R.string.melririx_view_nfc_capture_nfc_steps_facePicture)
        view.nfcCapture.nfcSteps.chipVerify.text = context.getString(R.string.melririx_view_nfc_capture_nfc_steps_chipVerify)
        // Own constants of nfcCapture; titleMrz comes from the MRZ-capture resource, the other
        // seven from NFC-capture resources.
        view.nfcCapture.titleMrz.text = context.getString(R.string.melririx_view_mrz_capture_default_title)
        view.nfcCapture.title.text = context.getString(R.string.melririx_view_nfc_capture_default_title)
        view.nfcCapture.description.text = context.getString(R.string.melririx_view_nfc_capture_default_description)
        view.nfcCapture.descriptionError.text = context.getString(R.string.melririx_view_nfc_capture_default_description_error)
        view.nfcCapture.descriptionDialog.text = context.getString(R.string.melririx_view_nfc_capture_default_description_dialog)
        view.nfcCapture.descriptionDialog2.text = context.getString(R.string.melririx_view_nfc_capture_default_description_dialog2)
        view.nfcCapture.buttonDialog.text = context.getString(R.string.melririx_view_nfc_capture_default_button_dialog)
        view.nfcCapture.button.text = context.getString(R.string.melririx_view_nfc_capture_default_button)
        // End screen texts.
        view.end.title.text = context.getString(R.string.melririx_view_end_title)
        view.end.description.text = context.getString(R.string.melririx_view_end_description)
        view.end.button.text = context.getString(R.string.melririx_view_end_button)
        // From here each view.error.description constant gets a list built in two steps: Title
        // objects are made from a heading string, then some get their subtitle set to an ArrayList
        // of strings. For connectionError the result is one Title carrying two subtitle strings.
        // Each local is put into one list only, so no Title is shared between two constants.
        var title = Title(context.getString(R.string.melririx_view_error_description_title1))
        // subtitle is assigned after construction, so it must be a writable property of Title; the
        // trailing comma after the last argument is allowed by Kotlin and adds no element.
        title.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_description_subtitle1),
            context.getString(R.string.melririx_view_error_description_subtitle1_1),
            )
        // Assigns a new list rather than changing the old one, so a reference taken before this
        // call keeps pointing at the previous list.
        view.error.description.connectionError.text = arrayListOf(
            title
        )

        // documentCheckError: title1 and title2 get four subtitle strings each, giving two
        // headings and eight subtitle strings in total.
        var title1 = Title(context.getString(R.string.melririx_view_error_documentCheckErrorDict_title1))
        title1.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle1_1),
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle1_2),
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle1_3),
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle1_4),
        )
        var title2 = Title(context.getString(R.string.melririx_view_error_documentCheckErrorDict_title2))
        title2.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle2_1),
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle2_2),
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle2_3),
            context.getString(R.string.melririx_view_error_documentCheckErrorDict_subtitle2_4),
        )
        // Order in the list is title1 then title2, matching the numbering in the resource names.
        view.error.description.documentCheckError.text = arrayListOf(
            title1,
            title2
        )

        // mrzScanTimeout: title3 gets no subtitle here, title4 gets two tip strings; the headings
        // come from the timeoutDocument resource group although the constant is named
        // mrzScanTimeout.
        var title3 = Title(context.getString(R.string.melririx_view_error_timeoutDocumentErrorDict_title1))
        var title4 = Title(context.getString(R.string.melririx_view_error_timeoutDocumentErrorDict_title2))
        title4.subtitle = arrayListOf(
            context.getString(R.string.melririx_mrz_timeout_tip_1),
            context.getString(R.string.melririx_mrz_timeout_tip_2),
        )
        view.error.description.mrzScanTimeout.text = arrayListOf(
            title3,
            title4
        )

        // workflowError: three Titles with no subtitle assigned, so the list holds three headings
        // only.
        var title5 = Title(context.getString(R.string.melririx_unexpected_workflow_error))
        var title6 = Title(context.getString(R.string.melririx_must_reset_process))
        var title7 = Title(context.getString(R.string.melririx_push_to_reset_process))
        view.error.description.workflowError.text = arrayListOf(
            title5,
            title6,
            title7
        )

        // newDeviceFlowError has the same shape as workflowError: three headings and no subtitles.
        var title8 = Title(context.getString(R.string.melririx_could_not_init_workflow_in_device))
        var title9 = Title(context.getString(R.string.melririx_close_process_and_retry))
        var title10 = Title(context.getString(R.string.melririx_push_to_close_process))
        view.error.description.newDeviceFlowError.text = arrayListOf(
            title8,
            title9,
            title10
        )

        // permissionsRejected: two headings, no subtitles.
        var title11 = Title(context.getString(R.string.melririx_permissions_rejected_1))
        var title12 = Title(context.getString(R.string.melririx_permissions_rejected_2))
        view.error.description.permissionsRejected.text = arrayListOf(
            title11,
            title12
        )

        // selfieNoFace: tilte13 gets a heading and one subtitle string from the not-face-detector
        // resources.
        var tilte13 = Title(context.getString(R.string.melririx_not_face_detector_title))
        tilte13.subtitle = arrayListOf(
            context.getString(R.string.melririx_not_face_detector_body)
        )
        view.error.description.selfieNoFace.text = arrayListOf(
            tilte13
        )

        // timeoutFacialError: title14 has no subtitle assigned, title15 gets three.
        var title14 = Title(context.getString(R.string.melririx_view_error_timeoutFacialErrorDict_title1))
        var title15 = Title(context.getString(R.string.melririx_view_error_timeoutFacialErrorDict_title2))
        title15.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_timeoutFacialErrorDict_subtitle2_1),
            context.getString(R.string.melririx_view_error_timeoutFacialErrorDict_subtitle2_2),
            context.getString(R.string.melririx_view_error_timeoutFacialErrorDict_subtitle2_3),
        )
        view.error.description.timeoutFacialError.text = arrayListOf(
            title14,
            title15
        )

        // nfcReadError: title16 has no subtitle assigned, title17 gets two, both taken from the
        // timeoutNFC resource group.
        var title16 = Title(context.getString(R.string.melririx_view_error_timeoutNFCErrorDict_title1))
        var title17 = Title(context.getString(R.string.melririx_view_error_timeoutNFCErrorDict_title2))
        title17.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_timeoutNFCErrorDict_subtitle2_1),
            context.getString(R.string.melririx_view_error_timeoutNFCErrorDict_subtitle2_2)
        )
        view.error.description.nfcReadError.text = arrayListOf(
            title16,
            title17
        )

        // youngerUser: one heading with one subtitle string.
        var title18 = Title(context.getString(R.string.melririx_view_error_youngerUser_title1))
        title18.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_youngerUser_subtitle1_1)
        )
        view.error.description.youngerUser.text = arrayListOf(
            title18
        )

        // antispoofing: one heading with one subtitle string.
        var title19 = Title(context.getString(R.string.melririx_view_error_antispoofing_title1))
        title19.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_antispoofing_subtitle1_1)
        )
        view.error.description.antispoofing.text = arrayListOf(
            title19
        )
        // antispoofingAgeRange has the same shape as antispoofing but reads its own age-range
        // resources.
        var title21 = Title(context.getString(R.string.melririx_view_error_antispoofing_age_range_title1))
        title21.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_antispoofing_age_range_subtitle1_1)
        )
        view.error.description.antispoofingAgeRange.text = arrayListOf(
            title21
        )

        // cardBackground: three headings and no subtitles.
        var title22 = Title(context.getString(R.string.melririx_view_error_cardBackground_title1))
        var title23 = Title(context.getString(R.string.melririx_view_error_cardBackground_title2))
        var title24 = Title(context.getString(R.string.melririx_view_error_cardBackground_title3))
        view.error.description.cardBackground.text = arrayListOf(
            title22,
            title23,
            title24
        )

        // selfieBackground: same shape as cardBackground, read from the selfieBackground
        // resources.
        var title25 = Title(context.getString(R.string.melririx_view_error_selfieBackground_title1))
        var title26 = Title(context.getString(R.string.melririx_view_error_selfieBackground_title2))
        var title27 = Title(context.getString(R.string.melririx_view_error_selfieBackground_title3))
        view.error.description.selfieBackground.text = arrayListOf(
            title25,
            title26,
            title27
        )

        // videoSelfieConnectionError: one heading carrying two subtitle strings.
        var title28 = Title(context.getString(R.string.melririx_view_error_videoSelfieConnectionError_title1))
        title28.subtitle = arrayListOf(
            context.getString(R.string.melririx_view_error_videoSelfieConnectionError_subtitle1_1),
            context.getString(R.string.melririx_view_error_videoSelfieConnectionError_subtitle1_2)
        )
        view.error.description.videoSelfieConnectionError.text = arrayListOf(
            title28
        )

        // String texts of view.error itself, set after its description lists; these are separate
        // from error.errorTitle set near the start of the method.
        view.error.title.text = context.getString(R.string.melririx_view_error_default_title)
        view.error.retryButton.text = context.getString(R.string.melririx_view_error_default_retry_button)
        view.error.lastRetryButton.text = context.getString(R.string.melririx_view_error_default_last_retry_button)
        // Three permission groups with the same four fields, each read from its own set of four
        // resources.
        permission.permissionCamera.title.text = context.getString(R.string.melririx_title_permission_camera_title)
        permission.permissionCamera.body.text = context.getString(R.string.melririx_title_permission_camera_body)
        permission.permissionCamera.accept.text = context.getString(R.string.melririx_title_permission_camera_accept)
        permission.permissionCamera.cancel.text = context.getString(R.string.melririx_title_permission_camera_cancel)
        permission.permissionAudio.title.text = context.getString(R.string.melririx_title_permission_audio_title)
        permission.permissionAudio.body.text = context.getString(R.string.melririx_title_permission_audio_body)
        permission.permissionAudio.accept.text = context.getString(R.string.melririx_title_permission_audio_accept)
        permission.permissionAudio.cancel.text = context.getString(R.string.melririx_title_permission_audio_cancel)
        permission.permissionReadMrz.title.text = context.getString(R.string.melririx_title_permission_read_mrz_title)
        permission.permissionReadMrz.body.text = context.getString(R.string.melririx_title_permission_read_mrz_body)
        permission.permissionReadMrz.accept.text = context.getString(R.string.melririx_title_permission_read_mrz_accept)
        permission.permissionReadMrz.cancel.text = context.getString(R.string.melririx_title_permission_read_mrz_cancel)
        preferences.file_key.text = context.getString(R.string.melririx_title_permission_audio_body)
        // androidNFC texts; nfcVerifying is set last although it is declared fourth, which is fine
        // because the writes are independent.
        androidNFC.nfcDisabledInstructionsNotAvaliable.text = context.getString(R.string.melririx_nfc_disabled_instructions_not_avaliable)
        androidNFC.nfcDisabledInstructionsFunctionalituNotAcaliable.text = context.getString(R.string.melririx_nfc_disabled_instructions_functionality_not_avalible)
        androidNFC.nfcDisabledInstructionsReturn.text = context.getString(R.string.melririx_nfc_disabled_instructions_return)
        androidNFC.nfcSettingsInstructionsTitle.text = context.getString(R.string.melririx_nfc_settings_instructions_title)
        androidNFC.nfcSettingsInstructionsDescription.text = context.getString(R.string.melririx_nfc_settings_instructions_description)
        androidNFC.nfcSettingsInstructionsButton.text = context.getString(R.string.melririx_nfc_settings_instructions_button)
        androidNFC.nfcVerifying.text = context.getString(R.string.melririx_nfc_verifying)

        // voice texts; voice.downDevice and view.bigToast.downDevice are different constants read
        // from different resources, as are the two rotateFace entries.
        voice.idFront.text = context.getString(R.string.melririx_voice_id_front)
        voice.idFrontManual.text = context.getString(R.string.melririx_voice_id_front_manual)
        voice.idBack.text = context.getString(R.string.melririx_voice_id_back)
        voice.idBackManual.text = context.getString(R.string.melririx_voice_id_back_manual)
        voice.passport.text = context.getString(R.string.melririx_voice_passport)
        voice.certificate.text = context.getString(R.string.melririx_voice_certificate)
        voice.mrzID.text = context.getString(R.string.melririx_voice_mrz_id)
        voice.mrzPassport.text = context.getString(R.string.melririx_voice_mrz_passport)
        voice.nfc.text = context.getString(R.string.melririx_voice_nfc)
        voice.selfie.text = context.getString(R.string.melririx_voice_selfie)
        voice.manualSelfie.text = context.getString(R.string.melririx_voice_selfie_manual)
        voice.videoSelfieIDFront.text = context.getString(R.string.melririx_voice_videoselfie_id_front)
        voice.videoSelfieIDBack.text = context.getString(R.string.melririx_voice_videoselfie_id_back)
        voice.downDevice.text = context.getString(R.string.melririx_voice_down_device)
        // Last assignment; the method returns Unit and sets no flag, so callers cannot ask whether
        // the texts have been loaded.
        voice.rotateFace.text = context.getString(R.string.melririx_voice_rotate_face)
    }
}
