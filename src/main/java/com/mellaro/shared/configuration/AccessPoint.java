/*
 * Holds one access point's identity, signal and connection details, with compareTo giving the sort
 * order.
 */
package com.mellaro.shared.configuration;

public class AccessPoint implements Comparable<AccessPoint> {
    public String bssid;
    public String ssid;
    public int signal;

    public int channel;
    public int signalLevel;
    public boolean secured;
    public boolean connected;

    public boolean stored;
    public String password;

    /**
     * Connected entries sort first. Otherwise the stronger signal comes first, for example -40
     * before -70, and entries equal on both compare as 0.
     */
    @Override
    public int compareTo(AccessPoint accessPoint) {
        if (connected && !accessPoint.connected) {
            return -1;
        } else {
            if (accessPoint.connected && !connected) {
                return 1;
            }
            if (signal > accessPoint.signal) {
                return -1;
            }
            if (signal < accessPoint.signal) {

                return 1;
            }
            return 0;
        }
    }
}
