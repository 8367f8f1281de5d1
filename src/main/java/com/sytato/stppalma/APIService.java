/*
 * Posts URL-encoded forms to the vendor API and never returns a result to the caller. sendSetVars
 * and addFavorite only choose an endpoint name and field names. post joins the name/value pairs
 * into a form body, appends the endpoint to Constants.API_URL, writes the body and logs the HTTP
 * status. Success and failure both end in a log line.
 */
package com.sytato.stppalma;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// the vendor API calls; each runs on a thread of its own
public class APIService {

    public static void sendSetVars(String lat, String lon, String token, String uuid, String company) {
        post("setvars", "lat", lat, "lon", lon, "token", token, "uuid", uuid, "company", company);
    }

    public static void addFavorite(String lat, String lon, String token, String uuid, String lang) {
        post("favorite", "lat", lat, "lon", lon, "token", token, "uuid", uuid, "lang", lang);
    }

    private static void post(final String path, final String... fields) {
        new Thread() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    // fields alternates names and values: index i is a name and i+1 is its value,
                    // so callers must pass an even count. Example: (lat, 39.57, lon, null) builds
                    // lat=39.57&lon=, with & written before every pair but the first. Names go in
                    // as given; only values are URL-encoded.
                    for (int i = 0; i < fields.length; i += 2) {
                        String value = fields[i + 1] == null ? "" : fields[i + 1];
                        form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                                .append(URLEncoder.encode(value, "UTF-8"));
                    }
                    // path is appended to the base as it stands, so API_URL must end with a slash
                    // for setvars or favorite to become a path segment.
                    HttpURLConnection connection = (HttpURLConnection) new URL(Constants.API_URL + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code is what sends the request and waits for the
                    // answer. The response body is never read.
                    Log.i(Constants.LOG, path + " answered " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // Any I/O failure ends here, including an unreachable host or a refused
                    // connection. It is only logged, and the caller has long since returned.
                    Log.e(Constants.LOG, path + " failed", e);
                }
            }
        }.start();
    }
}
