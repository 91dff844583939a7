/*
 * Single shared source for the SDK's version string, build hash and User-Agent suffix;
 * getUserAgent appends the suffix and validateUserAgent checks for it, both by plain substring
 * search.
 */
package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.util.AppLogger;

public final class UserAgentConfig {
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_TYPE = "shellappsdk";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_VERSION = "1.4.2";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH = "g63704d7";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_CONFIG = "release";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final UserAgentConfig INSTANCE = new UserAgentConfig();

    private UserAgentConfig() {}

    public static UserAgentConfig getInstance() {
        return INSTANCE;
    }

    /**
     * A null currentUserAgent throws NullPointerException from contains.
     */
    public String getUserAgent(String currentUserAgent) {
        final String suffix = getUserAgentSuffix();

        // Appends the suffix only when absent, so repeated calls never duplicate it: "Mozilla/5.0"
        // becomes "Mozilla/5.0 Ralnevan-ShellApp-SDK-Android".
        return (currentUserAgent.contains(suffix)) ? currentUserAgent : currentUserAgent + suffix;
    }

    public String getVersion() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_VERSION;
    }

    public String getUserAgentSuffix() {
        return " Ralnevan-ShellApp-SDK-Android";
    }

    public String getXRequestedWithHttpClient() {
        return "AndroidHttpClient";
    }

    public String getBuildHash() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH;
    }

    /**
     * Only logs when the suffix is missing; it never throws or corrects the value, and returns
     * nothing to the caller.
     */
    public void validateUserAgent(final String expectedUserAgent) {
        final String expectedSuffix = getUserAgentSuffix();

        if(!expectedUserAgent.contains(expectedSuffix)) {
            AppLogger.error("UserAgentConfig", "Invalid User-Agent: " + expectedUserAgent);
        }
    }

}
