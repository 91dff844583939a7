/*
 * Fetches a page by a plain GET, without session headers, and extracts the text of the first
 * element whose itemprop attribute is "softwareVersion". fetchSoftwareVersion runs the request and
 * hands the body to extractItemProp. The trimmed text, or null when nothing matches, is wrapped in
 * a ScrapedVersion and passed to onSuccess.
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

public class GooglePlayScraper {

    public static class ScrapedVersion {
        private String softwareVersion;

        private ScrapedVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }
    }

    public interface ScraperCallback {
        void onSuccess(ScrapedVersion version);
        void onError(Throwable e);
    }

    public GooglePlayScraper(RalnevanContext context) {

    }

    /**
     * Matches the quoted attribute, skips to the end of that tag, then captures text up to the
     * next "<". For example, <span itemprop="softwareVersion"> 1.2.3 </span> yields "1.2.3". Only
     * the first match is used, and Pattern.quote keeps the property name from being read as a
     * regex.
     */
    private String extractItemProp(String content, String property) {
        Pattern p = Pattern.compile("itemprop=\""+ Pattern.quote(property)+"\"[^>]*>([^<]*)<");
        Matcher m = p.matcher(content);
        if (m.find()) {
            String v = m.group(1);
            if (v != null) {
                v = v.trim();
            }
            return v;
        }
        return null;
    }

    public void fetchSoftwareVersion(String url, final ScraperCallback callback) {
        HttpClient client = new HttpClient();
        // Passes null as the cookie store, where the other requesters pass the context's one.
        client.setCookieStore(null);
        client.setBaseUrl(url);

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        AppLogger.verbose("GooglePlayScraper", "requesting: " + url);

        client.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A page without the property still reaches onSuccess, with a null version inside
                // ScrapedVersion.
                String softwareVersion = extractItemProp(content, "softwareVersion");
                ScrapedVersion version = new ScrapedVersion(softwareVersion);
                callback.onSuccess(version);
            }

            @Override
            public void onFailureWithBody(Throwable error, String content) {
                super.onFailureWithBody(error, content);
                AppLogger.verbose("GooglePlayScraper",
                        "received error: " + error + ", content=" + content);
                callback.onError(error);
            }
        });
    }
}
