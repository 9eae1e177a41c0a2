/*
 * Plain playlist holder that refers to its albums only by id.
 */
package au.com.eldezo.eldezo.models

class Playlist {

    var id: Int? = null
    var title: String? = null
    var description: String? = null
    var image: String? = null
    var albumIDs: List<Int>? = null


}
