/*
 * User record, Child by default; clone yields a data-class copy whose fields can change
 * independently.
 */
package org.calbenex.nowhere.browserforchildren.entity

data class UserEntity(
    override var id: String? = null,
    var name: String? = null,
    var type: UserType? = UserType.Child
) : IdentifiableEntity {

    override fun clone() = copy()

    enum class UserType {
        Child, Parent
    }
}
