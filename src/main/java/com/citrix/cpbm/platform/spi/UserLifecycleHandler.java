package com.citrix.cpbm.platform.spi;

/**
 * Told by the platform when a user changes.
 */
public interface UserLifecycleHandler {
}
