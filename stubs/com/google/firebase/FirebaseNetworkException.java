// Stand-in for Firebase's FirebaseNetworkException: Firebase can't be had here (see README).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException
{
    public FirebaseNetworkException(String message)
    {
        super(message);
    }
}
