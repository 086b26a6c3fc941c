/*
 * Stand-in for the OAID (device identifier) SDK's id supplier.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
