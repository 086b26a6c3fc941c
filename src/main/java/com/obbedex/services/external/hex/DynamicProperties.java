package com.obbedex.services.external.hex;

import org.json.JSONObject;

/** The sensor tracker's callback for super properties read again for each event. */
public interface DynamicProperties {
    JSONObject getDynamicSuperProperties();
}
