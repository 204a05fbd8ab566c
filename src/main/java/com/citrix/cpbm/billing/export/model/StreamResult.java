package com.citrix.cpbm.billing.export.model;

/**
 * Marker for an object that a billing export stream writes out.
 */
public interface StreamResult {
}
