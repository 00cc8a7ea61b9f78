/*
 * Carries the session and account values for a report. OnwardsSdkImp attaches one to a
 * PlayerReport only when the caller passed it to startReport, so the report's user part may stay
 * null.
 */
package com.lorvorio.onwardssdk.bean.base;

public class UserBean {

    private String sessionToken;
    private String territory;
    private String userID;
    private String spAccountID;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getTerritory() {
        return territory;
    }

    public void setTerritory(String territory) {
        this.territory = territory;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSpAccountID() {
        return spAccountID;
    }

    public void setSpAccountID(String spAccountID) {
        this.spAccountID = spAccountID;
    }
}
