/*
 * Stores the allowed domains for bookmarks under Config's root plus "/allowedDomains", through one
 * shared FirebaseListDataSource. Reads scan the in-memory list that source mirrors. Adds and
 * deletes only send writes, so the list changes once the database reports them back. An entry with
 * a null bookmarkId is returned for every bookmark by getAllowedDomainsEntities but is skipped by
 * the other lookups.
 */
package org.calbenex.nowhere.browserforchildren.data;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.calbenex.nowhere.browserforchildren.Config;
import org.calbenex.nowhere.browserforchildren.Debug;
import org.calbenex.nowhere.browserforchildren.Tools;

public class AllowedDomainRepository {
    private FirebaseListDataSource<AllowedDomainEntity> dataSource;

    private static AllowedDomainRepository sInstance;

    /**
     * Lazy singleton, created on the first call with double-checked locking around the creation.
     */
    public static AllowedDomainRepository getInstance() {
        if (sInstance == null) {
            synchronized (AllowedDomainRepository.class) {
                if (sInstance == null) {
                    sInstance = new AllowedDomainRepository();
                }
            }
        }
        return sInstance;
    }

    private AllowedDomainRepository() {
        dataSource = new FirebaseListDataSource<>(AllowedDomainEntity.class, Config.getFirebaseDatabaseRoot() + "/allowedDomains");
    }

    /**
     * Reads the root from Config again; any LiveData fetched before the reload stops updating.
     */
    public void reload() {
        setRootAndReload(Config.getFirebaseDatabaseRoot() + "/allowedDomains");
    }

    public void setRootAndReload(String root) {
        dataSource.setRootAndReload(root);
    }

    public LiveData<List<AllowedDomainEntity>> getLiveAllowedDomains() {
        return dataSource.getLiveList();
    }

    /**
     * Returns the data source's own list, not a copy.
     */
    public List<AllowedDomainEntity> getAllAllowedDomains() {
        return dataSource.getList();
    }

    /**
     * Example with entries (a.com, null), (b.com, "x") and (c.com, "y"): "x" gives a.com and
     * b.com, while a null bookmarkId gives only a.com, since equals(null) is false.
     */
    public List<AllowedDomainEntity> getAllowedDomainsEntities(String bookmarkId) {
        List<AllowedDomainEntity> bookmarkAllowedDomains = new ArrayList<>();

        for (AllowedDomainEntity allowedDomain : getAllAllowedDomains()) {
            if (allowedDomain.getBookmarkId() == null || allowedDomain.getBookmarkId().equals(bookmarkId)) {
                bookmarkAllowedDomains.add(allowedDomain);
            }
        }

        return bookmarkAllowedDomains;
    }

    /**
     * Keeps only exact bookmarkId matches: with the same entries, "x" gives {b.com} and a null
     * bookmarkId gives an empty set.
     */
    public Set<String> getAllowedDomainsOnly(String bookmarkId) {
        Set<String> allowed = new HashSet<>();

        for (AllowedDomainEntity allowedDomain : getAllowedDomainsEntities(bookmarkId)) {
            String allowedDomainBookmarkId = allowedDomain.getBookmarkId();

            if (allowedDomainBookmarkId == null || !allowedDomainBookmarkId.equals(bookmarkId)) {
                continue;
            }

            allowed.add(allowedDomain.getDomainName());
        }

        return allowed;
    }

    public AllowedDomainEntity getAllowedDomainEntity(String id) {
        return dataSource.getItem(id);
    }

    /**
     * Returns true whether or not an entry is written. An existing entry with the same bookmarkId
     * and the exact domain string blocks the add; the check reads the mirrored list, so it sees
     * only writes already reported back.
     */
    public boolean addAllowedDomain(String bookmarkId, String domainName) {
        boolean exists = false;

        for (AllowedDomainEntity allowedDomain : getAllAllowedDomains()) {
            if (allowedDomain.getBookmarkId() == null || !allowedDomain.getBookmarkId().equals(bookmarkId)) {
                /* Different bookmarkId - not a duplicate */
                continue;
            }

            if (allowedDomain.getDomainName().equals(domainName)) {
                exists = true;
            }
        }

        if (!exists) {
            Debug.remote("Adding allowed domain: " + domainName + " bookmarkId:" + bookmarkId);

            // A fresh key from Tools.getRandomString(20), so editItem writes a new child.
            AllowedDomainEntity item = new AllowedDomainEntity(Tools.getRandomString(20), domainName, bookmarkId);
            dataSource.editItem(item);
        }

        return true;
    }

    public void deleteAllowedDomain(String bookmarkId, String domainName) {
        for (AllowedDomainEntity allowedDomain : getAllAllowedDomains()) {
            if (allowedDomain.getBookmarkId() == null || !allowedDomain.getBookmarkId().equals(bookmarkId)) {
                /* Different bookmarkId - not a match */
                continue;
            }

            // Removes only the first matching entry.
            if (allowedDomain.getDomainName().equals(domainName)) {
                Debug.remote("Deleting allowed domain: " + domainName + " bookmarkId:" + bookmarkId + " id:" + allowedDomain.getId());
                dataSource.removeItem(allowedDomain.getId());
                break;
            }
        }
    }

    /**
     * Entries with a null bookmarkId are never deleted here.
     */
    public void deleteAllAllowedDomains(String bookmarkId) {
        Debug.remote("Deleting all allowed domains for bookmarkId:" + bookmarkId);

        for (AllowedDomainEntity allowedDomain : getAllAllowedDomains()) {
            if (allowedDomain.getBookmarkId() != null && allowedDomain.getBookmarkId().equals(bookmarkId)) {
                Debug.remote("Deleting allowed domain: " + allowedDomain.getDomainName() + " bookmarkId:" + bookmarkId + " id:" + allowedDomain.getId());
                dataSource.removeItem(allowedDomain.getId());
            }
        }
    }
}
