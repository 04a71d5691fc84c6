/*
 * Zip combiner that keeps the first source's value and drops the second one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import io.reactivex.functions.BiFunction

class ZipCombiner : BiFunction<Any, Any, Any> {
    override fun apply(t: Any, u: Any): Any = t
}
