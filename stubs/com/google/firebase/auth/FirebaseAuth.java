// Stand-in for Firebase Authentication, a sign-in service that can't be had here (see README).
// Its accounts (correo, contra, uid) are the "usuarios" of stubs/datos.json, which the stand-in
// server reads too. One shared instance keeps the signed-in user for the whole process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth
{
    public interface IdTokenListener
    {
        void onIdTokenChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<IdTokenListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance()
    {
        return instance;
    }

    /**
     * Empty or null arguments go straight to the account lookup here, where Firebase
     * Authentication throws IllegalArgumentException for them.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password)
    {
        JSONObject account = findAccount(email);
        if(account == null)
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No account for " + email));
        if(!account.optString("contra").equals(password))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "Wrong password for " + email));
        setCurrentUser(new FirebaseUser(account.optString("uid")));
        return Tasks.forResult(new AuthResult() {});
    }

    /**
     * This stub only checks that the account exists and sends no email.
     */
    public Task<Void> sendPasswordResetEmail(String email)
    {
        if(findAccount(email) == null)
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No account for " + email));
        return Tasks.forResult(null);
    }

    public FirebaseUser getCurrentUser()
    {
        return currentUser;
    }

    public void signOut()
    {
        setCurrentUser(null);
    }

    public void addIdTokenListener(@NonNull IdTokenListener listener)
    {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeIdTokenListener(@NonNull IdTokenListener listener)
    {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user)
    {
        currentUser = user;
        for(IdTokenListener listener : new ArrayList<>(listeners))
            notifyListener(listener);
    }

    // Listeners hear from the main thread, as the real service calls them.
    private void notifyListener(final IdTokenListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onIdTokenChanged(FirebaseAuth.this);
            }
        });
    }

    private static JSONObject findAccount(String email)
    {
        try(InputStream in = FirebaseAuth.class.getResourceAsStream("/datos.json"))
        {
            JSONArray accounts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("usuarios");
            for(int i = 0; i < accounts.length(); i++)
                if(accounts.getJSONObject(i).optString("correo").equalsIgnoreCase(email))
                    return accounts.getJSONObject(i);
            return null;
        }
        catch(IOException | JSONException e)
        {
            throw new IllegalStateException("stubs/datos.json can't be read", e);
        }
    }
}
