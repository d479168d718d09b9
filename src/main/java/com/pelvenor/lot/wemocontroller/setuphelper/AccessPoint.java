/*
 * Holds one Wi-Fi network parsed from a pipe-separated text line. Equality and hashing use the
 * SSID alone, so sets and maps keep one entry per network name.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

public class AccessPoint {
    private String mSSID;
    private String mChannel;
    private int mSignalStrength;
    private String mAuth;
    private String mCrypto;

    /**
     * Field 0 is skipped. For example, "x|Home|6|80|WPA2PSK/AES" gives SSID Home, channel "6",
     * signal 80, auth WPA2PSK and crypto AES. Fewer than five fields, or a non-numeric signal,
     * makes the constructor throw.
     */
    AccessPoint(String line) {
        String[] tokens = line.split("\\|");

        setSSID(tokens[1]);
        setChannel(tokens[2]);
        setSignalStrength(Integer.parseInt(tokens[3]));

        // The fifth field must contain a "/", or subtokens[1] is out of bounds.
        String[] subtokens = tokens[4].split("\\/");

        setAuth(subtokens[0]);
        setCrypto(subtokens[1]);
    }

    @Override
    public String toString() {
        // Printing or concatenating an access point shows just its network name.
        return mSSID;
    }

    // An access point listed again (a refreshed survey) is the same one: it replaces the old entry.
    @Override
    public boolean equals(Object o) {
        return o instanceof AccessPoint && mSSID.equals(((AccessPoint) o).mSSID);
    }

    @Override
    public int hashCode() {
        // Built from the SSID, as equals is, so two entries that are equal share a hash; the two
        // methods must change together.
        return mSSID.hashCode();
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String SSID) {
        mSSID = SSID;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        mSignalStrength = signalStrength;
    }

    public String getAuth() {
        return mAuth;
    }

    public void setAuth(String auth) {
        mAuth = auth;
    }

    public String getCrypto() {
        return mCrypto;
    }

    public void setCrypto(String crypto) {
        mCrypto = crypto;
    }
}
