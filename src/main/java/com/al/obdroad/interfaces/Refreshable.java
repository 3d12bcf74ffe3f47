package com.al.obdroad.interfaces;

/**
 * Has no methods; implementing it adds no behaviour.
 */
public interface Refreshable {
}
