/*
 * Record of one domain allowed for a bookmark, with id holding the database key it is stored
 * under.
 */
package org.calbenex.nowhere.browserforchildren.data;

public class AllowedDomainEntity implements IdentifiableEntity {
    private String id;

    // allowed domain name
    private String domainName;

    // id of the bookmark this domain is allowed for
    private String bookmarkId;

    /**
     * Firebase's getValue needs this no-argument constructor to build instances before it fills
     * the fields.
     */
    public AllowedDomainEntity() {
        this.id = null;
        this.domainName = null;
        this.bookmarkId = null;
    }

    public AllowedDomainEntity(String id, String domainName, String bookmarkId) {
        this.id = id;
        this.domainName = domainName;
        this.bookmarkId = bookmarkId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public void setBookmarkId(String bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String toString() {
        return "domain" +
                " id=" + id +
                " domainName=" + domainName +
                " bookmarkId=" + bookmarkId;
    }

    /**
     * Copies all three fields into a new object, so FirebaseListDataSource.editItem can clear the
     * id on the copy while the list's object keeps it.
     */
    public AllowedDomainEntity clone() {
        return new AllowedDomainEntity(id, domainName, bookmarkId);
    }
}
