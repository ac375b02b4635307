/*
 * Holds one static, app-wide NajvaConfiguration that callers may set.
 */
package com.najva.sdk;

public class NajvaClient {
    /**
     * Read by NotificationHelper when it posts; null means the defaults of NajvaConfiguration.
     */
    public static NajvaConfiguration configuration;
}
