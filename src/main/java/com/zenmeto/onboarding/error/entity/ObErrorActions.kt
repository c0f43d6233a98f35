package com.zenmeto.onboarding.error.entity

/** What the error screen's button does: run the failed step again, or end the flow. */
enum class ObErrorActions {
    RETRY, GO_INIT
}
