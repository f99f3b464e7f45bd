// Stand-in for Firebase's FirebaseInstanceId, which no registry here serves: this install's token
// is a random id made once and then kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike Firebase's, which gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
