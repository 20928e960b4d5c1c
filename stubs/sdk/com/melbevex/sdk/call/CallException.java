// Stand-in for com.melbevex.sdk.call.CallException of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

/**
 * Raised when a call cannot do what was asked, such as starting twice.
 */
public class CallException extends Exception {
    public CallException(String message) {
        super(message);
    }
}
