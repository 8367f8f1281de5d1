/*
 * Gson matches JSON keys to these field names, and a missing key leaves false or null.
 */
package com.sytato.stppalma;

// a client's config from the vendor API, filled by Gson
public class RskConfig {
    public boolean withJSPlugin;
    public String rskPluginJsUrl;
    public String customUserAgentAndroid;
    public String username;
}
