package org.calbenex.nowhere.browserforchildren.entity

/**
 * Interface for entities that can be converted to a map
 */
interface MappableEntity {
    /**
     * The return type is nullable, so callers must handle a null map.
     */
    fun toMap(): Map<String, Any?>?
}
