package com.obbedex.services.external.hex;

/** Where a tracking call goes: the sensor tracker, the fcount tracker, or both. */
public enum TrackDestination {
    V1_SENSOR_ONLY,
    V2_FCOUNT_ONLY,
    V3_BOTH
}
