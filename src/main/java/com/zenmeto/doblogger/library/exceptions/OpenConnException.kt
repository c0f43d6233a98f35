package com.zenmeto.doblogger.library.exceptions

/** A connection that could not be opened or set up. */
class OpenConnException(message: String?) : Exception(message)
