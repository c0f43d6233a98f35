/*
 * Mutable holder for a user id and two token strings, all starting null. clean() nulls all three,
 * so Session.reset() can reuse the same instance.
 */
package com.zenmeto.sdk.model;

public class SaasIdentification {

    private String userId;
    private String tokenDob;
    private String tokenAuth;

    public SaasIdentification() {
    }

    /**
     * Clears in place rather than replacing the object, so any holder of this instance sees the
     * cleared values.
     */
    public void clean() {
        userId = null;
        tokenDob = null;
        tokenAuth = null;
    }

    public String getTokenAuth() {
        return tokenAuth;
    }

    public String getTokenDob() {
        return tokenDob;
    }

    public String getUserId() {
        return userId;
    }

    public void setTokenAuth(String tokenAuth) {
        this.tokenAuth = tokenAuth;
    }

    public void setTokenDob(String tokenDob) {
        this.tokenDob = tokenDob;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
