// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException: the sign-in service can't be had here (see README).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException
{
    public FirebaseAuthUserCollisionException(String errorCode, String message)
    {
        super(errorCode, message);
    }
}
