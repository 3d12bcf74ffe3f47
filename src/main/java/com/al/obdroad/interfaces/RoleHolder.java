/*
 * Empty marker interface, implemented by RoleManagement, declaring no methods.
 */
package com.al.obdroad.interfaces;

public interface RoleHolder {
}
