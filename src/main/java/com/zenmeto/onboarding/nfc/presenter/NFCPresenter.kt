/*
 * Keeps one PassportService and the data-group tags from EF.COM. doAccessControl sets both, and
 * the later stages read them, so doAccessControl must succeed before the others are called. Every
 * stage runs on one single-thread executor, so stages run in the order they were called and never
 * overlap on the chip. Each stage is a block handed to stage(), which routes its result or
 * exception to the matching view callback.
 */
package com.zenmeto.onboarding.nfc.presenter

import android.app.Activity
import com.zenmeto.onboarding.nfc.NFCStepsListener
import com.zenmeto.onboarding.nfc.entity.NFCBACKey
import com.zenmeto.onboarding.nfc.entity.NFCPersonalData
import com.zenmeto.onboarding.nfc.entity.NFCPhotoFacial
import java.util.concurrent.Executors
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.PassportService
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

/**
 * Reads an ICAO document's chip stage by stage: Basic Access Control with the MRZ key, personal
 * data (DG1, and DG11 when the chip has it), the face (DG2), chip authentication (DG14, when the
 * chip has it; a chip without it reports no result). Each stage runs off the main thread and
 * reports to [view] on it; a failed stage reports the card's status word (or -1).
 */
class NFCPresenter(private val view: NFCStepsListener.View, private val activity: Activity) {

    /**
     * One thread for all stages, so the card connection is used by one stage at a time, in call
     * order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var service: PassportService? = null
    private var dataGroups: List<Int> = emptyList()

    fun doAccessControl(cardService: CardService, key: NFCBACKey) = stage({
        val passport = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            PassportService.DEFAULT_MAX_BLOCKSIZE, false, false)
        passport.open()
        passport.sendSelectApplet(false)
        passport.doBAC(key)
        // Stored only once BAC has succeeded, so a failed access control leaves service as it was.
        service = passport
        // EF.COM lists the tags of the data groups the chip holds, and the DG11 and DG14 checks
        // below look them up here. The block then yields true for the success callback.
        dataGroups = COMFile(passport.getInputStream(PassportService.EF_COM)).tagList.toList()
        true
    }, view::onAccessControlSuccess, view::onAccessControlError)

    fun doPersonalData() = stage({
        val data = NFCPersonalData()
        // service!! throws if access control has not succeeded yet, and stage() reports that as
        // -1.
        data.parseNfcData(DG1File(service!!.getInputStream(PassportService.EF_DG1)))
        // DG11 is read only when EF.COM lists its tag, and it is parsed into the same object after
        // DG1.
        if (LDSFile.EF_DG11_TAG in dataGroups) data.parseNfcData(DG11File(service!!.getInputStream(PassportService.EF_DG11)))
        data
    }, view::onPersonalDataSuccess, view::onPersonalDataError)

    fun doFacialImage() = stage({
        // Takes the first image of the first face that has any. When DG2 holds no image, first()
        // throws and the error callback gets -1.
        val face = DG2File(service!!.getInputStream(PassportService.EF_DG2)).faceInfos.flatMap { it.faceImageInfos }.first()
        NFCPhotoFacial(face.mimeType, face.width, face.height, face.imageInputStream.readBytes())
    }, view::onFacialSucess, view::onFacialError)

    fun doChipAuthentication() = stage({
        // A chip without DG14 yields null, which goes to the success callback, not the error one.
        if (LDSFile.EF_DG14_TAG !in dataGroups) null
        else {
            val infos = DG14File(service!!.getInputStream(PassportService.EF_DG14)).securityInfos
            // first() throws when DG14 has no chip-authentication public key, which is reported as
            // -1.
            val key = infos.filterIsInstance<ChipAuthenticationPublicKeyInfo>().first()
            // The protocol comes from a ChipAuthenticationInfo when DG14 has one; otherwise it
            // follows the key type. For example, a key with ID_PK_ECDH gets
            // ID_CA_ECDH_3DES_CBC_CBC, and any other key gets the DH variant.
            val protocol = infos.filterIsInstance<ChipAuthenticationInfo>().firstOrNull()?.objectIdentifier
                ?: if (key.objectIdentifier == SecurityInfo.ID_PK_ECDH) SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC else SecurityInfo.ID_CA_DH_3DES_CBC_CBC
            service!!.doEACCA(key.keyId, protocol, key.objectIdentifier, key.subjectPublicKey)
        }
    }, view::onChipAuthenticationSucess, view::onChipAuthenticationError)

    /**
     * Runs work on the worker and posts one callback to the UI thread: success with the result, or
     * error with a status word or -1.
     */
    private fun <T> stage(work: () -> T, success: (T) -> Unit, error: (Int) -> Unit) {
        worker.execute {
            try {
                val result = work()
                // The result is captured, so the view receives it on the main thread.
                activity.runOnUiThread { success(result) }
            } catch (e: CardServiceException) {
                // sw is the status word the card returned for the failing command.
                activity.runOnUiThread { error(e.sw) }
            } catch (e: Exception) {
                // -1 covers failures with no status word, such as a missing data group or a stage
                // called before access control.
                activity.runOnUiThread { error(-1) }
            }
        }
    }
}
