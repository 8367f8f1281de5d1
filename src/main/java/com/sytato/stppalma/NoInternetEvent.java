/*
 * Data-less EventBus event, posted when a connectivity broadcast finds no connected active
 * network.
 */
package com.sytato.stppalma;

public class NoInternetEvent {
}
