package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states (a sign-in service, not rebuilt here): only the
 * states that the app and the stand-in Session use.
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
