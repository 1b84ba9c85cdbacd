/*
 * Tallies the requests for one domain: its name, a hit count, checked and filtered flags, and the
 * URLs requested. The natural order puts checked domains first and then the most hit.
 */
package org.calbenex.nowhere.browserforchildren.data;

import java.util.ArrayList;
import java.util.List;

public class AccessLogDomainEntity implements Comparable<AccessLogDomainEntity> {
    private String domainName;
    private int numHits;
    private boolean checked;
    private boolean filtered;
    private List<String> accessLog;

    public AccessLogDomainEntity(String domainName, int numHits, boolean filtered, boolean checked) {
        this.domainName = domainName;
        this.numHits = numHits;
        this.filtered = filtered;
        this.checked = checked;
        // getAccessLog hands out this list itself, so callers see later addLog calls and can
        // change the list.
        this.accessLog = new ArrayList<>();
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public int getNumHits() {
        return numHits;
    }

    public void setNumHits(int numHits) {
        this.numHits = numHits;
    }

    public void increaseNumHits() {
        this.numHits++;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void addLog(String log) {
        this.accessLog.add(log);
    }

    public List<String> getAccessLog() {
        return accessLog;
    }

    /**
     * Example: a checked domain with 0 hits sorts before an unchecked one with 5, and between two
     * unchecked ones, 7 hits sorts before 3; equal flags and counts give 0.
     */
    @Override
    public int compareTo(AccessLogDomainEntity o) {
        /* checked first */

        if (this.isChecked() == o.isChecked()) {
            /* Order by numHits, descending */
            return Integer.compare(o.getNumHits(), this.getNumHits());
        } else {
            if (o.isChecked()) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
