/*
 * Records requested URLs in memory and groups them by host into AccessLogDomainEntity tallies
 * published through one LiveData. Every change publishes the same list object again.
 * postValue=true uses postValue, which works from any thread but delivers later, while false uses
 * setValue, which must run on the main thread and delivers at once. Initially checked domains are
 * seeded with zero hits, and clearAccessLog empties everything and seeds them again.
 */
package org.calbenex.nowhere.browserforchildren.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.calbenex.nowhere.browserforchildren.UrlTools;

public class AccessLogRepository {
    private List<AccessLogItem> accessLog;
    private List<AccessLogDomainEntity> accessLogDomainList;
    private MutableLiveData<List<AccessLogDomainEntity>> liveAccessLogDomainList;

    private class AccessLogItem {
        private String url;
        private boolean filtered;

        public AccessLogItem(String url, boolean filtered) {
            // Only this copy is lowercased; the domain grouping and the uri stored in the domain
            // entity keep the caller's case.
            this.url = url.toLowerCase(Locale.ROOT);
            this.filtered = filtered;
        }

        public String getUrl() {
            return url;
        }

        public boolean isFiltered() {
            return filtered;
        }
    }

    /**
     * Publishes the empty list, so observers start with a list rather than no value.
     */
    public AccessLogRepository(boolean postValue) {
        accessLog = new ArrayList<>();
        accessLogDomainList = new ArrayList<>();

        liveAccessLogDomainList = new MutableLiveData<>();

        if (postValue) {
            liveAccessLogDomainList.postValue(accessLogDomainList);
        } else {
            liveAccessLogDomainList.setValue(accessLogDomainList);
        }
    }

    public void clearAccessLog(Set<String> initiallyCheckedDomains, boolean postValue) {
        accessLog.clear();
        accessLogDomainList.clear();

        addInitiallyCheckedDomains(initiallyCheckedDomains, postValue);

        if (postValue) {
            liveAccessLogDomainList.postValue(accessLogDomainList);
        } else {
            liveAccessLogDomainList.setValue(accessLogDomainList);
        }
    }

    public void addAccessLog(String uri, boolean filtered, boolean postValue) {
        accessLog.add(new AccessLogItem(uri, filtered));

        // Grouping is by exact host string, so "Example.com" and "example.com" get separate
        // entries, and every URL whose host cannot be read shares the "" entry.
        String domainName = UrlTools.getDomainName(uri);

        boolean found = false;

        /* Does it EXIST? */
        for (AccessLogDomainEntity accessLogDomain : accessLogDomainList) {
            if (accessLogDomain.getDomainName().equals(domainName))	{
                accessLogDomain.increaseNumHits();
                /* Record the request uri */
                accessLogDomain.addLog(uri);
                found = true;
                break;
            }
        }

        if (!found) {
            // The filtered flag comes from the first request for the domain; later hits do not
            // change it.
            AccessLogDomainEntity accessLogDomainEntity = new AccessLogDomainEntity(domainName, 1, filtered, false);
            accessLogDomainEntity.addLog(uri);

            accessLogDomainList.add(accessLogDomainEntity);
        }

        if (postValue) {
            liveAccessLogDomainList.postValue(accessLogDomainList);
        } else {
            liveAccessLogDomainList.setValue(accessLogDomainList);
        }
    }

    public LiveData<List<AccessLogDomainEntity>> getLiveAccessLogDomainList() {
        return liveAccessLogDomainList;
    }

    /**
     * Adds one checked entity per name without looking for an existing entry, so a name already in
     * the list then appears twice.
     */
    public void addInitiallyCheckedDomains(Set<String> initiallyCheckedDomains, boolean postValue) {
        for (String domainName : initiallyCheckedDomains) {
            AccessLogDomainEntity accessLogDomainEntity = new AccessLogDomainEntity(domainName, 0, false, true);

            accessLogDomainList.add(accessLogDomainEntity);
        }
        if (postValue) {
            liveAccessLogDomainList.postValue(accessLogDomainList);
        } else {
            liveAccessLogDomainList.setValue(accessLogDomainList);
        }
    }
}
