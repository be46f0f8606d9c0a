// Stand-in for Firebase Authentication's sign-in result: the service can't be had here (see README).
package com.google.firebase.auth;

public interface AuthResult
{
}
