/*
 * Bookmark record; clone returns a data-class copy, so setting the copy's fields leaves the
 * original unchanged.
 */
package org.calbenex.nowhere.browserforchildren.entity

data class BookmarkEntity(
    override var id: String? = null,
    var name: String? = null,
    var url: String? = null,
    var iconUrl: String? = null,
    var modified: Long = 0
) : IdentifiableEntity {
    override fun clone() = copy()
}
