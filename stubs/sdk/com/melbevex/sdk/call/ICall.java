// Stand-in for com.melbevex.sdk.call.ICall of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

import java.util.List;
import java.util.Map;

/**
 * One outgoing call. Its events reach the listeners on the main thread.
 */
public interface ICall {
    String getCallId();

    void start() throws CallException;

    void hangup(Map<String, String> headers);

    List<IEndpoint> getEndpoints();

    void addCallListener(ICallListener listener);

    void removeCallListener(ICallListener listener);

    boolean isVideoEnabled();

    void sendAudio(boolean enable);

    void sendVideo(boolean enable, ICallCompletionHandler completionHandler);
}
