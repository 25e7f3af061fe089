package com.talmedex.lekcher.api.nearby;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.api.database.UserData;

import common.auth.signin.SignInService;

/**
 * The user's account, over the sign-in service: whether someone is signed in, their profile and
 * their photo; signing in and out.
 */
public class AuthenticationManager {

    /** Gets the profile photo, or why there is none. */
    public interface PhotoCallback {
        void onPhotoLoaded(Bitmap bitmap);

        void onFailure(Exception e);
    }

    private final SignInService service;

    private AuthenticationManager(SignInService service) {
        this.service = service;
    }

    /**
     * Makes a new manager on each call. It uses the application instance that TApplication sets in
     * onCreate.
     */
    public static AuthenticationManager getCurrent() {
        return new AuthenticationManager(SignInService.getInstance(TApplication.getInstance()));
    }

    /**
     * Signed in means that the service has a current account.
     */
    public boolean isSignedIn() {
        return service.getCurrentAccount() != null;
    }

    /** The signed-in user's profile; null when signed out. */
    @Nullable
    public UserData loadProfile() {
        return toProfile(service.getCurrentAccount());
    }

    /** The sign-in service keeps no photos, so this reports that there is none. */
    public void fetchPhoto(PhotoCallback callback) {
        // This always fails. The message tells a signed-out user apart from a signed-in account.
        callback.onFailure(new IllegalStateException(isSignedIn() ? "The account has no photo" : "Not signed in"));
    }

    /**
     * Returns null when the service gives back no account.
     */
    public UserData signIn() {
        return toProfile(service.signIn());
    }

    public void signOut() {
        service.signOut();
    }

    @Nullable
    private static UserData toProfile(@Nullable SignInService.Account account) {
        if (account == null) {
            return null;
        }
        UserData user = new UserData();
        user.uid = account.uid;
        user.name = account.name;
        user.email = account.email;
        return user;
    }
}
