// Stand-in for Firebase's base exception: Firebase can't be had here (see README).
package com.google.firebase;

public class FirebaseException extends Exception
{
    public FirebaseException(String message)
    {
        super(message);
    }
}
