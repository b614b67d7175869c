/*
 * A Runnable used as a named marker type, adding no members.
 */
package com.fennono.client;

public interface TimeAction extends Runnable {
    
}
