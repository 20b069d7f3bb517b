// Stand-in for the Firebase sign-in service's AuthResult (not the real library): the account that a
// sign-in or sign-up task signed in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
