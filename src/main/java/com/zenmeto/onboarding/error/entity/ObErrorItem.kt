package com.zenmeto.onboarding.error.entity

/**
 * Ob error item.
 *
 * @property title Title of the error screen
 * @property errorTypeList Errors to show
 * @property buttonText Text of the action button
 * @property action Action of the button
 */
class ObErrorItem(
        var title: String? = null,
        var errorTypeList: List<ErrorType>? = null,
        var buttonText: String? = null,
        var action: ObErrorActions? = null
)
