// Stand-in for Firebase's FirebaseTooManyRequestsException: Firebase can't be had here (see README).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException
{
    public FirebaseTooManyRequestsException(String message)
    {
        super(message);
    }
}
