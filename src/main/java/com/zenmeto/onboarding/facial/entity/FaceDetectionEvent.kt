/*
 * Pairs a FaceState, defaulting to NO_DETECTION, with a mutable isIouCorrect flag defaulting to
 * false.
 */
package com.zenmeto.onboarding.facial.entity

class FaceDetectionEvent {

    var state: FaceState = FaceState.NO_DETECTION
    var isIouCorrect:Boolean = false

    constructor()

    constructor(state: FaceState, iouCorrect: Boolean) {
        this.state = state
        this.isIouCorrect = iouCorrect
    }
}
