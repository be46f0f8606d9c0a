// Stand-in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException
{
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
