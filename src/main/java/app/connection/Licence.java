/*
 * Holds licence details as plain properties with getters and setters. Both licence checks return
 * false whatever the fields hold.
 */
package app.connection;

import java.time.LocalDate;

/**
 * The licence details kept in the settings file. No key scheme is available, so nothing is licensed.
 */
public class Licence {

    /**
     * The text fields start empty rather than null.
     */
    private String company = "";
    private String contact = "";
    private String phone = "";
    private String key = "";
    private String hostId = "";
    /**
     * Type and options start at zero.
     */
    private byte type = 0;
    private byte options = 0;
    /**
     * The active date defaults to the day the object is created, and the expiry date starts null.
     */
    private LocalDate activeDate = LocalDate.now();
    private LocalDate expiryDate = null;

    public boolean isLicensed() {
        return false;
    }

    /**
     * Returns false like isLicensed, whatever type or options are set.
     */
    public boolean isDatabaseSourceLicensed() {
        return false;
    }

    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getContact() { return contact; }
    public void setContact(String contact) { this.contact = contact; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getHostId() { return hostId; }
    public void setHostId(String hostId) { this.hostId = hostId; }
    public byte getType() { return type; }
    public void setType(byte type) { this.type = type; }
    public byte getOptions() { return options; }
    public void setOptions(byte options) { this.options = options; }
    public LocalDate getActiveDate() { return activeDate; }
    public void setActiveDate(LocalDate activeDate) { this.activeDate = activeDate; }
    public LocalDate getExpiryDate() { return expiryDate; }
    public void setExpiryDate(LocalDate expiryDate) { this.expiryDate = expiryDate; }
}
