/*
 * Holds a private copy of OAuth error parameters and requires the "error" key. getParams exposes
 * only a read-only view.
 */
package com.ralnevan.android.shellappsdk.requests;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class OAuthError {
    private Map<String, String> params;

    /**
     * Throws an AssertionFailedError when the map has no "error" key.
     */
    public OAuthError(Map<String, String> parameters) {
        this.params = new HashMap<String, String>(parameters);
        // an assertion
        Assert.assertNotNull(getError());
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public String getError() {
        return params.get("error");
    }

    public String getErrorDescription() {
        return params.get("error_description");
    }
}
