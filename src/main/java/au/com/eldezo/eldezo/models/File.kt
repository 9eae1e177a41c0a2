/*
 * Holds one file record, filled either by Gson from JSON or copied field by field from a stored
 * RealmFile.
 */
package au.com.eldezo.eldezo.models

import au.com.eldezo.eldezo.models.realm.RealmFile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class File {
    constructor()

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("url")
    @Expose
    var url: String? = null

    constructor(realmFile: RealmFile) {
        // Only the id is converted, with toInt; the other fields are copied as they are.
        this.id = realmFile.id.toInt()
        this.title = realmFile.title
        this.type = realmFile.type
        this.url = realmFile.url
    }
}
