/*
 * Builds the body that reports how far a track has been played. The constructor copies its
 * arguments into the Gson-mapped fields, and asRequestBody turns them into a JsonObject with the
 * same keys.
 */
package au.com.eldezo.eldezo.models

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PlaybackProgress(albumId: String, trackType: String, trackId: Int, progress: Int, isComplete: Int) {

    @SerializedName("album_id")
    @Expose
    var albumId: String? = ""

    @SerializedName("model_type")
    @Expose
    var modelType: String? = ""

    @SerializedName("is_completed")
    @Expose
    var isCompleted: Int? = 0

    @SerializedName("progress")
    @Expose
    var progress: Int? = 0

    @SerializedName("model_id")
    @Expose
    var modelId: Int? = 0

    @SerializedName("source")
    @Expose
    var source: String? = "android"

    /**
     * Replaces the field defaults with the arguments; source has no parameter and is always set to
     * android.
     */
    init {
        this.albumId = albumId
        this.modelType = trackType
        this.isCompleted = isComplete
        this.progress = progress
        this.modelId = trackId
        this.source = "android"
    }

    fun asRequestBody(): JsonObject {
        val requestBody = JsonObject()
        requestBody.addProperty("album_id", this.albumId);
        requestBody.addProperty("model_type", this.modelType);
        requestBody.addProperty("is_completed", this.isCompleted);
        // Unlike the other numbers, progress goes out as a string with a fixed suffix, so 42
        // becomes "42.468".
        requestBody.addProperty("progress", "" + this.progress + ".468");
        requestBody.addProperty("model_id", this.modelId);
        requestBody.addProperty("source", "android");
        return requestBody
    }
}
