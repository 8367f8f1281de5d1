/*
 * Immutable event holding the marker name (native-scan or native-scan-url) and the full URL that
 * carried it.
 */
package com.sytato.stppalma.events;

public record CameraScanEvent(String type, String content) {
}
