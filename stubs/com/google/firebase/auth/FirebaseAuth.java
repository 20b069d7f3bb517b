// Stand-in for the Firebase sign-in service (not the real library): accounts by email and password
// kept in memory, started from the "accounts" of /seed.json, and the signed-in user. A sign-in or
// sign-up is done on the main looper, after the call returns, as a reply from the service would be;
// its task and the auth-state listeners are told then.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    private FirebaseAuth() {
        Map<?, ?> seed;
        try (InputStream in = FirebaseAuth.class.getResourceAsStream("/seed.json")) {
            seed = new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read /seed.json", e);
        }
        for (Object entry : (List<?>) seed.get("accounts")) {
            Map<?, ?> account = (Map<?, ?>) entry;
            addAccount((String) account.get("uid"), (String) account.get("email"), (String) account.get("password"));
        }
    }

    private FirebaseUser addAccount(String uid, String email, String password) {
        FirebaseUser user = new FirebaseUser(uid, email);
        users.put(email.toLowerCase(Locale.ROOT), user);
        passwords.put(uid, password);
        return user;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return reply(new Reply() {
            @Override
            public FirebaseUser user() throws Exception {
                FirebaseUser user = users.get(email.toLowerCase(Locale.ROOT));
                // The task fails with a plain Exception here, whereas the real service uses
                // FirebaseAuthInvalidUserException for an unknown email and
                // FirebaseAuthInvalidCredentialsException for a wrong password.
                if (user == null) {
                    throw new Exception("There is no account with the email " + email);
                }
                if (!passwords.get(user.getUid()).equals(password)) {
                    throw new Exception("The password is wrong");
                }
                return user;
            }
        }, email, password);
    }

    // Creating an account signs it in, as the real service does.
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return reply(new Reply() {
            @Override
            public FirebaseUser user() throws Exception {
                // This stub does not check password length or email format, unlike the real
                // service, which rejects passwords under six characters and malformed emails. An
                // email already in use fails with a plain Exception, not
                // FirebaseAuthUserCollisionException.
                if (users.containsKey(email.toLowerCase(Locale.ROOT))) {
                    throw new Exception("The email " + email + " is already used by another account");
                }
                return addAccount(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
            }
        }, email, password);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    private interface Reply {
        FirebaseUser user() throws Exception;
    }

    private Task<AuthResult> reply(final Reply reply, final String email, final String password) {
        final TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null or empty input fails the task later in this stub, whereas the real
                    // sign-in and sign-up methods throw IllegalArgumentException at once.
                    if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                        throw new Exception("The email and the password must not be empty");
                    }
                    final FirebaseUser user;
                    synchronized (FirebaseAuth.this) {
                        user = reply.user();
                    }
                    setCurrentUser(user);
                    result.setResult(new AuthResult() {
                        @Override
                        public FirebaseUser getUser() {
                            return user;
                        }
                    });
                } catch (Exception e) {
                    result.setException(e);
                }
            }
        });
        return result.getTask();
    }

    private synchronized void setCurrentUser(FirebaseUser user) {
        if (user == null && currentUser == null) {
            return;
        }
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
