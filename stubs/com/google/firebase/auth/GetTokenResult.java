// Stand-in for Firebase Authentication's ID-token result: the service can't be had here (see README).
package com.google.firebase.auth;

public class GetTokenResult
{
    private final String token;

    GetTokenResult(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}
