/*
 * Public-field record for a router entry, with no behaviour; both addresses are ints, status an
 * int, the rest strings.
 */
package com.mellaro.shared.configuration;

public class RouterInfo {
    public String apbssid;
    public int apip;
    public String apssid;
    public String bssid;
    public String id;
    public int ip;
    public String name;
    public String password;
    public String ssid;
    public int status;
    public String version;
}
