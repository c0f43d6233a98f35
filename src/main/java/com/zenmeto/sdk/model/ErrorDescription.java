/*
 * Each public factory passes a fixed list of text codes to rows, which looks up each code through
 * an ObStrings made for the context and marks only the first row as a heading. Each call returns a
 * newly built list. Several factories share a heading code, and some return the same list of
 * codes.
 */
package com.zenmeto.sdk.model;

import android.content.Context;

import com.zenmeto.sdk.utils.ObStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the error screen: the heading of an error or one of the tips that follow it.
 * Each factory gives the rows of one kind of error, from the texts of the same codes.
 */
public class ErrorDescription {

    private final String text;
    /**
     * True for the one row that opens the list, false for the tips after it.
     */
    private final boolean heading;

    public ErrorDescription(String text, boolean heading) {
        this.text = text;
        this.heading = heading;
    }

    public String getText() {
        return text;
    }

    public boolean isHeading() {
        return heading;
    }

    /** The first code is the heading, the others its tips. */
    private static List<ErrorDescription> rows(Context context, String... codes) {
        // Texts are looked up while the list is built, so each row holds the string it got at that
        // moment.
        ObStrings strings = new ObStrings(context);
        List<ErrorDescription> rows = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            // For documentCaptureError's five codes this gives one heading and four tips; with no
            // codes the list is empty.
            rows.add(new ErrorDescription(strings.getText(codes[i]), i == 0));
        }
        return rows;
    }

    public static List<ErrorDescription> documentCaptureError(Context context) {
        // Shares its heading and its first tip, zenmeto_try_following, with noEdgeDocumentCut.
        return rows(context, "zenmeto_scan_something_wrong", "zenmeto_try_following", "zenmeto_put_doc_plain_surface",
                "zenmeto_check_luminance", "zenmeto_not_spots_or_darks");
    }

    public static List<ErrorDescription> nonFaceDocument(Context context) {
        // A heading and two tips; the same heading opens nonSupportedDocument.
        return rows(context, "zenmeto_facial_scan_interrupted", "zenmeto_reinit_facial_scan",
                "zenmeto_push_open_cam_to_resume_scan");
    }

    public static List<ErrorDescription> noEdgeDocumentCut(Context context) {
        return rows(context, "zenmeto_scan_something_wrong", "zenmeto_try_following", "zenmeto_match_image_in_guide",
                "zenmeto_put_doc_plain_surface");
    }

    public static List<ErrorDescription> nonMachineReadable(Context context) {
        // Has the same heading as nonUserCancellation, with different tips.
        return rows(context, "zenmeto_doc_scan_interrupted", "zenmeto_reinit_doc_scan",
                "zenmeto_push_open_cam_to_resume_scan");
    }

    public static List<ErrorDescription> facialInfoMissing(Context context) {
        // A heading and one tip; errorComponent and genericError return these same two rows.
        return rows(context, "zenmeto_we_could_not_continue_due_error", "zenmeto_contact_phone_to_help");
    }

    public static List<ErrorDescription> faceNotFound(Context context) {
        // A heading and four tips; faceNonUnique opens with the same heading.
        return rows(context, "zenmeto_some_went_wrong_while_facial_scan", "zenmeto_try_following",
                "zenmeto_place_yourself_lighty", "zenmeto_place_face_inside_guide", "zenmeto_look_front_cam");
    }

    public static List<ErrorDescription> faceNonUnique(Context context) {
        return rows(context, "zenmeto_some_went_wrong_while_facial_scan", "zenmeto_facial_only_one_person");
    }

    public static List<ErrorDescription> nonImageFile(Context context) {
        // Its first tip, zenmeto_check_your_mobile_conn, is also the first tip of nonFaceBlur.
        return rows(context, "zenmeto_error_streaming_server_interrupted", "zenmeto_check_your_mobile_conn",
                "zenmeto_place_yourself_coverage_site");
    }

    public static List<ErrorDescription> nonMachineValidationFace(Context context) {
        // Three rows: a heading and two tips.
        return rows(context, "zenmeto_could_not_send_evidences", "zenmeto_net_problem", "zenmeto_push_init_to_repeat");
    }

    public static List<ErrorDescription> nonValidFace(Context context) {
        // A heading and two tips, none of them used by any other factory here.
        return rows(context, "zenmeto_conn_interrupted_while_sending", "zenmeto_have_good_coverage",
                "zenmeto_have_internet");
    }

    public static List<ErrorDescription> nonFaceBlur(Context context) {
        return rows(context, "zenmeto_video_streaming_low_bps", "zenmeto_check_your_mobile_conn",
                "zenmeto_avoid_low_coverage_sites");
    }

    public static List<ErrorDescription> nonLiveness(Context context) {
        // Shares zenmeto_check_error and zenmeto_no_coincidence_back_front with
        // documentNumberOwnerMismatch.
        return rows(context, "zenmeto_check_error", "zenmeto_bad_quality_image_check", "zenmeto_invalid_document_type",
                "zenmeto_expired_document", "zenmeto_no_coincidence_back_front");
    }

    public static List<ErrorDescription> nonUserCancellation(Context context) {
        // Its two tips are the same as those of nonSupportedDocument.
        return rows(context, "zenmeto_doc_scan_interrupted", "zenmeto_close_process_and_retry",
                "zenmeto_push_to_close_process");
    }

    public static List<ErrorDescription> nonSupportedDocument(Context context) {
        return rows(context, "zenmeto_facial_scan_interrupted", "zenmeto_close_process_and_retry",
                "zenmeto_push_to_close_process");
    }

    public static List<ErrorDescription> errorFlow(Context context) {
        // A heading and three tips.
        return rows(context, "zenmeto_could_not_init_workflow_in_device", "zenmeto_error_server_connection",
                "zenmeto_info_lost_net", "zenmeto_error_server_try_again");
    }

    public static List<ErrorDescription> documentNumberOwnerMismatch(Context context) {
        // Ends with zenmeto_push_to_close_process, which is also the last tip of
        // nonUserCancellation and nonSupportedDocument.
        return rows(context, "zenmeto_check_error", "zenmeto_no_coincidence_back_front", "zenmeto_push_to_close_process");
    }

    public static List<ErrorDescription> errorComponent(Context context) {
        return rows(context, "zenmeto_we_could_not_continue_due_error", "zenmeto_contact_phone_to_help");
    }

    public static List<ErrorDescription> errorLocationService(Context context) {
        // Has the same heading as errorBluetoothService; the three tips differ.
        return rows(context, "zenmeto_camera_permission_rejected", "zenmeto_camera_reject_tip_1",
                "zenmeto_camera_reject_tip_2", "zenmeto_camera_reject_tip_3");
    }

    public static List<ErrorDescription> errorBluetoothService(Context context) {
        return rows(context, "zenmeto_camera_permission_rejected", "zenmeto_audio_reject_tip_1",
                "zenmeto_audio_reject_tip_2", "zenmeto_audio_reject_tip_3");
    }

    public static List<ErrorDescription> genericError(Context context) {
        // Uses the same codes as facialInfoMissing and errorComponent.
        return rows(context, "zenmeto_we_could_not_continue_due_error", "zenmeto_contact_phone_to_help");
    }
}
