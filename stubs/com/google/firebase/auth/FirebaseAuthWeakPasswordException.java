// Stand-in for Firebase Authentication's FirebaseAuthWeakPasswordException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException
{
    public FirebaseAuthWeakPasswordException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
