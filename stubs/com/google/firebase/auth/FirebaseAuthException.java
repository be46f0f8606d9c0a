// Stand-in for Firebase Authentication's base exception, a sign-in service that can't be had
// here (see README). The error code says what went wrong, e.g. "ERROR_USER_NOT_FOUND".
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException
{
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
