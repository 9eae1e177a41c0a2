/*
 * Stores one file in Realm together with its owning album id; fillInDataFromFile copies a File's
 * fields and stores 0 for a null id.
 */
package au.com.eldezo.eldezo.models.realm

import au.com.eldezo.eldezo.models.File

import io.realm.RealmObject

open class RealmFile : RealmObject {
	var id: Long = 0
	private var albumID: Long = 0
	var type: String? = null
	var title: String? = null
	var url: String? = null

	constructor()

	fun fillInDataFromFile(file: File, albumID: Int) {
		this.id = file.id?.toLong() ?: 0L
		this.albumID = albumID.toLong()
		this.type = file.type
		this.title = file.title
		this.url = file.url
	}
}
