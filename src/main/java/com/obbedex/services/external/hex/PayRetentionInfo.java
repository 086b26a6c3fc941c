package com.obbedex.services.external.hex;

/** The pay retention dialog shown to a player about to leave the pay page. */
public class PayRetentionInfo {
    public int retentionType;
}
