// Stand-in for com.melbevex.sdk.client.LoginError of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.client;

public enum LoginError {
    INVALID_USERNAME,
    INVALID_PASSWORD,
    INVALID_STATE
}
