/*
 * Zip combiner that returns the first source's value and discards the second.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import io.reactivex.functions.BiFunction

class RecommendFirstValueCombiner internal constructor() : BiFunction<Any, Any, Any> {
    override fun apply(o1: Any, o2: Any) = o1
}
