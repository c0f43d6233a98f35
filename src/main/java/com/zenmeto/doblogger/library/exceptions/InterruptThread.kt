/*
 * Gives the logger library a local name for the SDK's InterruptThread type.
 */
package com.zenmeto.doblogger.library.exceptions

typealias InterruptThread = com.zenmeto.sdk.model.interactors.InterruptThread
