/*
 * Declares no methods; SdkCore stores one and hands it back unchanged.
 */
package com.velvatra.core.api;

public interface MCMediationCustomHandler {
}
