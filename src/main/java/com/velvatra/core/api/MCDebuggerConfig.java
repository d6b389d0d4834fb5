/*
 * Holds nothing yet; SdkCore passes it unchanged to the network's debugger.
 */
package com.velvatra.core.api;

public class MCDebuggerConfig {
}
