// Stand-in for com.melbevex.sdk.call.ICallCompletionHandler of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

public interface ICallCompletionHandler {
    void onComplete();

    void onFailure(CallException exception);
}
