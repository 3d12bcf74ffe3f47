/*
 * Empty callback interface with no methods for implementers to provide.
 */
package com.al.obdroad.listener;

public interface ActionCallback {

}
