/*
 * Gson shape for a settings response whose flags and blueprint values sit under a data key.
 */
package au.com.eldezo.eldezo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RemoteSettings {
    @SerializedName("data")
    @Expose
    var data: SettingsData? = null

    inner class SettingsData {
        /**
         * Boxed Booleans, so a missing key stays null rather than false, and callers must tell the
         * two apart.
         */
        @SerializedName("event_access_enabled")
        @Expose
        var eventAccessEnabled: Boolean? = null

        @SerializedName("blueprint_livestream_enabled")
        @Expose
        var livestreamEnabled: Boolean? = null

        @SerializedName("blueprint_category_id")
        @Expose
        var blueprintCategoryId: String? = null

        @SerializedName("blueprint_live_stream_url")
        @Expose
        var blueprintLiveStreamUrl: String? = null
    }
}
