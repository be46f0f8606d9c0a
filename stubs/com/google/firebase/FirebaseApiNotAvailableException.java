// Stand-in for Firebase's FirebaseApiNotAvailableException: Firebase can't be had here (see README).
package com.google.firebase;

public class FirebaseApiNotAvailableException extends FirebaseException
{
    public FirebaseApiNotAvailableException(String message)
    {
        super(message);
    }
}
