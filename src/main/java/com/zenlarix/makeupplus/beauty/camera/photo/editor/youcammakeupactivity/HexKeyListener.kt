/*
 * Accepts only hex digits in either case, both as key listener and as input filter, on a text
 * input type without suggestions.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.text.InputType
import android.text.method.NumberKeyListener

class HexKeyListener : NumberKeyListener() {

    override fun getInputType(): Int {
        return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
    }

    override fun getAcceptedChars(): CharArray {
        return "0123456789abcdefABCDEF".toCharArray()
    }
}
