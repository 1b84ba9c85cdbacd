/*
 * Decides whether a URL may be opened for a given app package. It reduces the URL to a domain and
 * matches that against the package's allowed-domain entries from the repository, using one lazily
 * created shared instance.
 */
package org.calbenex.nowhere.browserforchildren;

import org.calbenex.nowhere.browserforchildren.data.AllowedDomainEntity;
import org.calbenex.nowhere.browserforchildren.data.AllowedDomainRepository;

public class Filter {
    private static Filter sInstance;
    private AllowedDomainRepository allowedDomainRepository;

    private Filter() {
        allowedDomainRepository = AllowedDomainRepository.getInstance();
    }

    public static Filter getInstance() {
        if (sInstance == null) { //if there is no instance available... create new one
            synchronized (Filter.class) {
                if (sInstance == null) sInstance = new Filter();
            }
        }
        return sInstance;
    }

    public boolean isUrlAllowed(String url, String appPackage) {
        String domain_name = UrlTools.getDomainName(url);
        // A match needs exact string equality; the first exception while comparing an entry
        // returns false at once, so entries after it are not checked.
        for (AllowedDomainEntity entity : allowedDomainRepository.getAllowedDomainsEntities(appPackage)) {
            try {
                if (entity.getDomainName().equals(domain_name)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
