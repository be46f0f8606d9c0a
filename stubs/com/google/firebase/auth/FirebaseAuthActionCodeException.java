// Stand-in for Firebase Authentication's FirebaseAuthActionCodeException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthActionCodeException extends FirebaseAuthException
{
    public FirebaseAuthActionCodeException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
