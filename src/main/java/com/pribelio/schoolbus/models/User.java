/*
 * Mutable bean for one user record: nineteen text fields, each with a getter and setter that
 * neither checks nor converts the value, so every field is null until set. Counts, coordinates and
 * yes/no flags therefore arrive as text, and any caller that compares or computes with them must
 * parse them first. The class has no constructor of its own, so only Java's implicit no-argument
 * one exists.
 */
package com.pribelio.schoolbus.models;

// One Users/<uid> record. All values are strings; isLogin is "Yes" or "No", and the two counts
// are kept on an admin's record only.
public class User {
    private String name;
    private String email;
    private String phoneNumber;
    private String address;
    /**
     * Role of the account; the tests write Admin, Parent, Driver and Teacher here.
     */
    private String type;
    /**
     * Names the school's top node in the database, such as SCH1 in the tests, under which its
     * Drivers, Parents, Teachers and memos are kept.
     */
    private String schoolCode;
    private String schoolName;
    private String isLogin;
    /**
     * AdminTest seeds None here for a parent who has not used the app yet.
     */
    private String lastTimeUsed;
    private String deviceID;
    private String routeName;
    private String studentName;
    /**
     * A memo sent to a class reaches the parents whose records hold that class: with two parents
     * in 5A, AdminTest expects a sendCount of 2.
     */
    private String className;
    private String tripAlerts;
    private String paymentStatus;
    /**
     * Text, unlike the doubles in DriverLocation, so it must be parsed before any numeric use.
     */
    private String parentLatitude;
    private String parentLongitude;
    /**
     * Text such as "0". AdminTest sees it go from "0" to "1" to "2" as the admin saves users, and
     * no one is registered once it has reached maxUserCount, as at "2" of "2".
     */
    private String currentUserCount;
    private String maxUserCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public String getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(String lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTripAlerts() {
        return tripAlerts;
    }

    public void setTripAlerts(String tripAlerts) {
        this.tripAlerts = tripAlerts;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getParentLatitude() {
        return parentLatitude;
    }

    public void setParentLatitude(String parentLatitude) {
        this.parentLatitude = parentLatitude;
    }

    public String getParentLongitude() {
        return parentLongitude;
    }

    public void setParentLongitude(String parentLongitude) {
        this.parentLongitude = parentLongitude;
    }

    public String getCurrentUserCount() {
        return currentUserCount;
    }

    public void setCurrentUserCount(String currentUserCount) {
        this.currentUserCount = currentUserCount;
    }

    public String getMaxUserCount() {
        return maxUserCount;
    }

    public void setMaxUserCount(String maxUserCount) {
        this.maxUserCount = maxUserCount;
    }
}
