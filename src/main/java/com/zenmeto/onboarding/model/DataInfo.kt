package com.zenmeto.onboarding.model

/** A row of text: a title over its description, with an optional subtitle between. */
class DataInfo(val title: String?, val description: CharSequence?, val subtitle: CharSequence? = null)
