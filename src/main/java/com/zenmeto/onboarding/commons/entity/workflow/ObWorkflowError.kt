/*
 * Exposes the SDK model's ObWorkflowError under this package's name.
 */
package com.zenmeto.onboarding.commons.entity.workflow

typealias ObWorkflowError = com.zenmeto.sdk.model.ObWorkflowError
