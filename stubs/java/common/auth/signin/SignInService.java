package common.auth.signin;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the account sign-in service (Google/Firebase sign-in), which is not rebuilt here.
 * signIn() signs in, with no password, the account named in the settings "signin.name" and
 * "signin.email" (Java system properties, with the defaults below); the account stays signed in
 * across starts, in the app's preferences, until signOut(). It keeps no profile photos.
 */
public class SignInService {

    public static final String DEFAULT_NAME = "Lekcher Presenter";
    public static final String DEFAULT_EMAIL = "presenter@example.com";

    /** A signed-in account. */
    public static class Account {
        public final String uid;
        public final String name;
        public final String email;

        Account(String uid, String name, String email) {
            this.uid = uid;
            this.name = name;
            this.email = email;
        }
    }

    private final SharedPreferences store;

    private SignInService(Context context) {
        store = context.getApplicationContext().getSharedPreferences("signin_stand_in", Context.MODE_PRIVATE);
    }

    public static SignInService getInstance(Context context) {
        return new SignInService(context);
    }

    @Nullable
    public Account getCurrentAccount() {
        String email = store.getString("email", null);
        if (email == null) {
            return null;
        }
        return new Account(store.getString("uid", null), store.getString("name", null), email);
    }

    public Account signIn() {
        String name = System.getProperty("signin.name", DEFAULT_NAME);
        String email = System.getProperty("signin.email", DEFAULT_EMAIL);
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        store.edit().putString("uid", uid).putString("name", name).putString("email", email).apply();
        return new Account(uid, name, email);
    }

    public void signOut() {
        store.edit().clear().apply();
    }
}
