/*
 * An empty class with no members; SdkCore keeps one through setAdFilterConfig.
 */
package com.velvatra.core.api;

public class AdFilterConfig {
}
