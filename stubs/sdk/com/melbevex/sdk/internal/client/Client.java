// Stand-in for the com.melbevex video-call SDK's client; no registry serves it.
package com.melbevex.sdk.internal.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melbevex.sdk.call.ICall;
import com.melbevex.sdk.call.VideoFlags;
import com.melbevex.sdk.client.ClientConfig;
import com.melbevex.sdk.client.IClient;
import com.melbevex.sdk.client.IClientLoginListener;
import com.melbevex.sdk.client.IClientSessionListener;
import com.melbevex.sdk.client.LoginError;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.MainThread;
import com.melbevex.sdk.internal.call.Call;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting needs an active network. Login accepts a user name of the form "user@app..." with a
 * non-empty password, and the part before "@" becomes the display name. State changes at once;
 * the listeners hear of it through the main looper.
 */
public class Client implements IClient {
    private final Context mContext;
    private final ClientConfig mConfig;
    private IClientSessionListener mSessionListener;
    private IClientLoginListener mLoginListener;
    private boolean mConnected;
    private boolean mLoggedIn;
    private final List<Call> mCalls = new ArrayList<>();

    public Client(Context context, ClientConfig config) {
        mContext = context.getApplicationContext();
        mConfig = config;
    }

    @Override
    public void setClientSessionListener(IClientSessionListener listener) {
        mSessionListener = listener;
    }

    @Override
    public void setClientLoginListener(IClientLoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    public void connect() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Logger.d("Client: connect: no network");
            MainThread.post(() -> {
                if (mSessionListener != null) mSessionListener.onConnectionFailed("No network");
            });
            return;
        }
        mConnected = true;
        Logger.d("Client: connected");
        MainThread.post(() -> {
            if (mSessionListener != null) mSessionListener.onConnectionEstablished();
        });
    }

    @Override
    public void disconnect() {
        if (!mConnected)
            return;
        mConnected = false;
        mLoggedIn = false;
        for (Call call : new ArrayList<>(mCalls)) {
            call.hangup(null);
        }
        Logger.d("Client: disconnected");
        MainThread.post(() -> {
            if (mSessionListener != null) mSessionListener.onConnectionClosed();
        });
    }

    @Override
    public void login(String username, String password) {
        final LoginError error;
        if (!mConnected) {
            error = LoginError.INVALID_STATE;
        } else if (username == null || username.indexOf('@') <= 0) {
            error = LoginError.INVALID_USERNAME;
        } else if (password == null || password.isEmpty()) {
            error = LoginError.INVALID_PASSWORD;
        } else {
            error = null;
        }
        if (error != null) {
            Logger.d("Client: login failed: " + error);
            MainThread.post(() -> {
                if (mLoginListener != null) mLoginListener.onLoginFailed(error);
            });
            return;
        }
        mLoggedIn = true;
        final String displayName = username.substring(0, username.indexOf('@'));
        Logger.d("Client: logged in as " + displayName);
        MainThread.post(() -> {
            if (mLoginListener != null) mLoginListener.onLoginSuccessful(displayName);
        });
    }

    @Override
    public ICall call(String user, VideoFlags videoFlags) {
        if (!mLoggedIn)
            return null;
        Call call = new Call(this, user, videoFlags, mConfig.preferredVideoCodec);
        mCalls.add(call);
        return call;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void callEnded(Call call) {
        mCalls.remove(call);
    }
}
