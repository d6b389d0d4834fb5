/*
 * An empty class with no members; SdkCore keeps one through setDevPrivacyConfig.
 */
package com.velvatra.core.api;

public class MCDevPrivacyConfig {
}
