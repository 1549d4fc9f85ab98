/*
 * Holds thirteen mutable values, twelve Strings and one User, with a getter and setter for each
 * and no logic of its own. PasswordConstraintValidator reads the user from the instance returned
 * by ContextManager.get() to choose a message locale and whether to add a user-name rule. Setters
 * accept any value, null included, and the no-argument constructor leaves every field null.
 */
package com.evberex.communicationsuite.utilities.context;

import com.evberex.communicationsuite.models.users.User;

public class Context {

    private String token;

    private String clientIp;

    /**
     * When this is null, PasswordConstraintValidator falls back to a tr locale and skips its
     * user-name rule.
     */
    private User user;

    private String acceptLanguage;

    private String userAgent;

    private String transactionId;

    private String clientVersion;

    private String countryCode;

    private String terminalId;

    private String terminalModel;

    private String loginType;

    private String requestVersion;

    private String requestUrl;

    public String getToken() {
        return token;
    }

    public String getClientIp() {
        return clientIp;
    }

    /**
     * Returns the stored User reference itself, so changes made through it are seen by every
     * holder of this context.
     */
    public User getUser() {
        return user;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalModel() {
        return terminalModel;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getRequestVersion() {
        return requestVersion;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Setters store the argument as given, with no null check, trimming or format validation.
     */
    public void setToken(final String token) {
        this.token = token;
    }

    public void setClientIp(final String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Replacing the user here changes the locale and user name that password validation sees on
     * its next call.
     */
    public void setUser(final User user) {
        this.user = user;
    }

    public void setAcceptLanguage(final String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    public void setClientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public void setTerminalId(final String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTerminalModel(final String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public void setLoginType(final String loginType) {
        this.loginType = loginType;
    }

    public void setRequestVersion(final String requestVersion) {
        this.requestVersion = requestVersion;
    }

    public void setRequestUrl(final String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * All fields start null; callers fill them through the setters.
     */
    public Context() {
    }

    /**
     * Twelve of the thirteen parameters are Strings, so swapping two of them still compiles;
     * arguments must follow the field order exactly.
     */
    public Context(final String token, final String clientIp, final User user, final String acceptLanguage, final String userAgent, final String transactionId, final String clientVersion, final String countryCode, final String terminalId, final String terminalModel, final String loginType, final String requestVersion, final String requestUrl) {
        this.token = token;
        this.clientIp = clientIp;
        this.user = user;
        this.acceptLanguage = acceptLanguage;
        this.userAgent = userAgent;
        this.transactionId = transactionId;
        this.clientVersion = clientVersion;
        this.countryCode = countryCode;
        this.terminalId = terminalId;
        this.terminalModel = terminalModel;
        this.loginType = loginType;
        this.requestVersion = requestVersion;
        this.requestUrl = requestUrl;
    }
}
