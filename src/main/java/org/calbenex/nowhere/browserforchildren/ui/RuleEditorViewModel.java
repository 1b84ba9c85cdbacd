/*
 * Holds the rule editor's live list of access-log domains, fetched from the repository on the
 * first getLiveDomains call and cached after that. setAccessLogRepository must come first; the
 * cached LiveData outlives activity recreation along with this view model.
 */
package org.calbenex.nowhere.browserforchildren.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import org.calbenex.nowhere.browserforchildren.data.AccessLogDomainEntity;
import org.calbenex.nowhere.browserforchildren.data.AccessLogRepository;

public class RuleEditorViewModel extends ViewModel {

    private LiveData<List<AccessLogDomainEntity>> domains;
    private AccessLogRepository accessLogRepository;

    public void setAccessLogRepository(AccessLogRepository accessLogRepository) {
        this.accessLogRepository = accessLogRepository;
    }

    public LiveData<List<AccessLogDomainEntity>> getLiveDomains() {
        if(domains == null) {
            domains = accessLogRepository.getLiveAccessLogDomainList();
        }

        return domains;
    }
}
