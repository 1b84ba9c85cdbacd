/*
 * Requires a settable nullable id and a public clone returning IdentifiableEntity.
 */
package org.calbenex.nowhere.browserforchildren.entity

interface IdentifiableEntity: Cloneable {
    var id: String?
    public override fun clone(): IdentifiableEntity
}
