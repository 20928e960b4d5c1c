/*
 * Drives an IClient through connect and then login. setClient must come before login or logout,
 * because it registers this object to receive the client's session and login callbacks. login
 * either logs in at once or marks a login as pending and connects, and onConnectionEstablished
 * then sends the pending login. Connection failures and login results go out to every added
 * listener.
 */
package ru.norvolin.medi.prod.service.melbevex;

import com.melbevex.sdk.client.IClient;
import com.melbevex.sdk.client.IClientLoginListener;
import com.melbevex.sdk.client.IClientSessionListener;
import com.melbevex.sdk.client.LoginError;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs the patient's call account in, connecting first when needed, and passes the outcome to its
 * listeners. Logging out closes the connection.
 */
public class VoxClientManager implements IClientSessionListener, IClientLoginListener {
    private final List<IClientManagerListener> mListeners = new ArrayList<>();
    private IClient mClient;
    private String mUserName;
    private String mPassword;
    private boolean mConnected;
    /**
     * Set by login while disconnected. It is cleared when onConnectionEstablished uses it, when
     * the connection fails, or on logout, so a connection that comes up after logout sends no
     * login.
     */
    private boolean mLoginPending;

    public void addListener(IClientManagerListener listener) {
        mListeners.add(listener);
    }

    public void setClient(IClient client) {
        mClient = client;
        mClient.setClientSessionListener(this);
        mClient.setClientLoginListener(this);
    }

    /**
     * The credentials are read when login is actually sent, which may be later, on connection.
     * They must be set before login is called.
     */
    public void setUserAccount(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }

    public void login() {
        if (mConnected) {
            mClient.login(mUserName, mPassword);
        } else {
            mLoginPending = true;
            mClient.connect();
        }
    }

    public void logout() {
        mLoginPending = false;
        // Cleared at once rather than waiting for onConnectionClosed, so a login right after this
        // reconnects instead of logging in on a closing connection.
        mConnected = false;
        mClient.disconnect();
    }

    @Override
    public void onConnectionEstablished() {
        mConnected = true;
        if (mLoginPending) {
            mLoginPending = false;
            mClient.login(mUserName, mPassword);
        }
    }

    @Override
    public void onConnectionFailed(String error) {
        mConnected = false;
        mLoginPending = false;
        // Looping over a copy lets a listener add listeners during the callback without a
        // ConcurrentModificationException.
        for (IClientManagerListener listener : new ArrayList<>(mListeners)) {
            listener.onConnectionFailed();
        }
    }

    @Override
    public void onConnectionClosed() {
        // Listeners are not told. The next login sees mConnected false and connects again.
        mConnected = false;
    }

    @Override
    public void onLoginSuccessful(String displayName) {
        for (IClientManagerListener listener : new ArrayList<>(mListeners)) {
            listener.onLoginSuccess(displayName);
        }
    }

    @Override
    public void onLoginFailed(LoginError reason) {
        for (IClientManagerListener listener : new ArrayList<>(mListeners)) {
            listener.onLoginFailed(reason);
        }
    }
}
