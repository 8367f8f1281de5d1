/*
 * Data-less EventBus event, posted after each finished page once any plugin script has been handed
 * over.
 */
package com.sytato.stppalma.events;

public class PageLoadFinishEvent {
}
