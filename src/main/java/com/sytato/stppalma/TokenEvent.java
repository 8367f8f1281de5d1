/*
 * Data-less EventBus event; subscribers tell it apart by its type alone.
 */
package com.sytato.stppalma;

public class TokenEvent {
}
