/*
 * Mutable holder for a client id and secret; both stay null until set, and the package-private
 * constructor limits creation to this package.
 */
package com.ralnevan.android.shellappsdk;

public class ClientCredentials {
    private String clientId;
    private String clientSecret;
    ClientCredentials() {
    }
    
    public String getClientId() {
        return clientId;
    }
    
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public String getClientSecret() {
        return clientSecret;
    }
    
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
