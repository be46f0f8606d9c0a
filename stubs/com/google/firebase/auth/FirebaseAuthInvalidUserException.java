// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException
{
    public FirebaseAuthInvalidUserException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
