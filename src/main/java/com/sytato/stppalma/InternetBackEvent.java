/*
 * Data-less EventBus event, posted when a connectivity broadcast finds the active network
 * connected.
 */
package com.sytato.stppalma;

public class InternetBackEvent {
}
