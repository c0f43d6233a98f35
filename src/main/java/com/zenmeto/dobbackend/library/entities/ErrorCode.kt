package com.zenmeto.dobbackend.library.entities

/** The backend's error codes and texts are the ones the logger library defines. */
typealias ErrorCode = com.zenmeto.doblogger.library.entities.ErrorCode
