/*
 * Gson model of a recommendation reply: a base path plus a list of Recommendation entries, each
 * holding an id, a post id, two thumbnails, a similarity kept as text and a zip URL. Every
 * constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Recommendation compares, hashes and prints by all six fields.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response

import com.google.gson.annotations.SerializedName
import com.pf.common.annotation.KeepAnnotation

@KeepAnnotation
class RecommendationList(
    @SerializedName("base_path")
    val basePath: String = "",

    val recommendations: List<RecommendationList.Recommendation> = emptyList()

) : GsonResponse() {

    @KeepAnnotation
    class Recommendation(
        val id: Int = -1,
        @SerializedName("postid")
        val postId: String = "",
        @SerializedName("large_thumbnail")
        val largeThumbnail: String = "",
        val similarity: String = "",
        @SerializedName("small_thumbnail")
        val smallThumbnail: String = "",
        @SerializedName("zip_url")
        val zipUrl: String = ""
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            // Recommendation is final, so this check admits only exact Recommendation instances.
            if (other !is Recommendation) {
                return false
            }

            // Similarity is compared as text, so "0.9" and "0.90" count as different.
            return id == other.id &&
                    postId == other.postId &&
                    largeThumbnail == other.largeThumbnail &&
                    similarity == other.similarity &&
                    smallThumbnail == other.smallThumbnail &&
                    zipUrl == other.zipUrl

        }

        // Gson may leave fields null, so they hash as 0
        override fun hashCode(): Int {
            // Each field folds in as result = 31 * result + hash. For example, id 1 with five
            // empty strings gives 1·31^5 = 28629151, because "" hashes to 0.
            var result = id.hashCode()
            result = 31 * result + (postId?.hashCode() ?: 0)
            result = 31 * result + (largeThumbnail?.hashCode() ?: 0)
            result = 31 * result + (similarity?.hashCode() ?: 0)
            result = 31 * result + (smallThumbnail?.hashCode() ?: 0)
            result = 31 * result + (zipUrl?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // The output includes every URL field, so log lines built from it carry those URLs.
            return "Recommendation(id=$id, postId=$postId, largeThumbnail=$largeThumbnail, similarity=$similarity, smallThumbnail=$smallThumbnail, zipUrl=$zipUrl)"
        }

    }
}
