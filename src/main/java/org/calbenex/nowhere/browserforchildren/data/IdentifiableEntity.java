/*
 * Contract for entities with a settable string id and a public clone that returns this interface
 * type.
 */
package org.calbenex.nowhere.browserforchildren.data;

interface IdentifiableEntity extends Cloneable {

    String getId();

    void setId(String id);

    IdentifiableEntity clone();

}
