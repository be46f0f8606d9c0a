// Stand-in for Firebase Authentication's FirebaseAuthEmailException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthEmailException extends FirebaseAuthException
{
    public FirebaseAuthEmailException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
