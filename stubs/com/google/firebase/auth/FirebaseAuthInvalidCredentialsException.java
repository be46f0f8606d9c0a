// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException
{
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
