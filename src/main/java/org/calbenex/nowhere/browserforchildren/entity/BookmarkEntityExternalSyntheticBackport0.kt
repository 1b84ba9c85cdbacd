/*
 * Declares an empty class with no members, state or behavior.
 */
package org.calbenex.nowhere.browserforchildren.entity

class BookmarkEntityExternalSyntheticBackport0
