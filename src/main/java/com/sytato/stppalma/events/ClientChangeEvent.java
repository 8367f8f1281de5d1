/*
 * Immutable event holding the marker name, the full URL and the WebView it came from, so a
 * subscriber can load into that view.
 */
package com.sytato.stppalma.events;

import android.webkit.WebView;

public record ClientChangeEvent(String type, String content, WebView view) {
}
