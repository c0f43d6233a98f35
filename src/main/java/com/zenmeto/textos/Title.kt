/*
 * Holds one title with a mutable list of subtitles, empty at creation.
 */
package com.zenmeto.textos

class Title(var title: String) {
    var subtitle: MutableList<String> = mutableListOf()
}
