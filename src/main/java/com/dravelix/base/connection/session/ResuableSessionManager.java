package com.dravelix.base.connection.session;

/**
 * Created and exposed by InstantServer; no session is reused yet.
 */
public class ResuableSessionManager {
}
