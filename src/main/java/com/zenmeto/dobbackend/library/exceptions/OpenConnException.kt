/*
 * Lets backend code catch the logger library's connection exception under a local name.
 */
package com.zenmeto.dobbackend.library.exceptions

typealias OpenConnException = com.zenmeto.doblogger.library.exceptions.OpenConnException
