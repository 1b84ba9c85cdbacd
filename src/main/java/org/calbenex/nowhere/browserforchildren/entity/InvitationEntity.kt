/*
 * Invitation record that copies its five fields into a map keyed by property name.
 */
package org.calbenex.nowhere.browserforchildren.entity

data class InvitationEntity(
    var id: String? = "",
    var sendingUser: String = "",
    var receivingUser: String? = null,
    var confirmed: Boolean = false,
    var timestamp: Long? = 0L,
) : MappableEntity {
    override fun toMap(): Map<String, Any?>? {
        // A fresh map is built on each call, and null fields stay in it as entries with null
        // values rather than being left out.
        val map = HashMap<String, Any?>()
        map["id"] = id
        map["sendingUser"] = sendingUser
        map["receivingUser"] = receivingUser
        map["confirmed"] = confirmed
        map["timestamp"] = timestamp
        return map
    }
}
