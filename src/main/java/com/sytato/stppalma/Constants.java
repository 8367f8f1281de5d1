/*
 * App-wide statics: the log tag, plus two mutable fields that keep their last value for the whole
 * process.
 */
package com.sytato.stppalma;

public class Constants {
    public static final String LOG = "stppalma";

    // the push token of this install, "" until Firebase gives one
    public static String TOKEN = "";

    // base of the vendor API; a setting, so that runs can point it at a server of their own
    public static String API_URL = "https://api.appvendor.example/api/";
}
