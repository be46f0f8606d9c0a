// Stand-in for Firebase Authentication's signed-in user: the service can't be had here (see README).
// Its ID token is the account's uid, from which the stand-in server in stubs/servidor finds it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser
{
    private final String uid;

    FirebaseUser(String uid)
    {
        this.uid = uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh)
    {
        // forceRefresh is ignored; the token never changes.
        return Tasks.forResult(new GetTokenResult(uid));
    }
}
