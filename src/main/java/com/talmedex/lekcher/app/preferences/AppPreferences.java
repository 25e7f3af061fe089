/*
 * Static access to the app's default shared preferences, with one getter and setter pair per
 * stored key. Each call looks up the preferences through the application singleton, so that
 * singleton must exist first. Writes go through three private helpers that edit, put one value and
 * apply, so a change is visible in memory at once while the disk write happens in the background.
 * Missing keys read back as false, null or 0, except in the two switch getters, which take their
 * default from the caller.
 */
package com.talmedex.lekcher.app.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.TApplication;

public class AppPreferences {

	public static void setAttendeeEmail(String email) {
		putString("attendee_email", email);
	}


	public static void setAttendeeName(String name) {
		putString("attendee_name", name);
	}


	public static void setLastOpenSearchType(String typeName) {
		putString("last_open_search_type", typeName);
	}


	public static void setLastSelectionCleanPreviousSwitch(boolean value) {
		putBoolean("last_selection_clean_previous_switch", value);
	}


	public static void setLastSelectionRegisterSwitch(boolean value) {
		putBoolean("last_selection_register_switch", value);
	}


	public static void setRealtimeTranslateSlides(boolean value) {
		putBoolean("realtime_translate_slides_v2", value);
	}


	/**
	 * Writes the same key as markOnboardingShown below, so the two are interchangeable.
	 */
	public static void setOnboardingShown(boolean value) {
		putBoolean("lek_showd_onboarding", value);
	}


	public static void markOnboardingShown(boolean value) {
		putBoolean("lek_showd_onboarding", value);
	}


	public static boolean isOnboardingShown() {
		return getPreferences().getBoolean("lek_showd_onboarding", false);
	}


	public static boolean isDebugConnectToPresenterOnly() {
		return getPreferences().getBoolean("DEBUG_CONNECT_TO_PRESENTER_ONLY_KEY_NAME", false);
	}


	public static void setDebugConnectToPresenterOnly(boolean value) {
		putBoolean("DEBUG_CONNECT_TO_PRESENTER_ONLY_KEY_NAME", value);
	}


	public static boolean isDictateSlideContents() {
		return getPreferences().getBoolean("dictate_slide_contents", false);
	}


	public static boolean isDemoPresentationCreated() {
		return getPreferences().getBoolean("did_create_demo_presentation", false);
	}


	/**
	 * Returns 0 when nothing is stored, which cannot be told apart from a stored 0.
	 */
	public static int getDeviceUniqueIdentifier() {
		return getPreferences().getInt("lek_device_unique_identifier", 0);
	}


	public static String getAttendeeEmail() {
		return getPreferences().getString("attendee_email", null);
	}


	public static String getAttendeeName() {
		return getPreferences().getString("attendee_name", null);
	}


	/**
	 * Null when unset; writing null through the setter removes the key, since SharedPreferences
	 * treats a null string put as a removal.
	 */
	@Nullable
	public static String getLastOpenSearchType() {
		return getPreferences().getString("last_open_search_type", null);
	}


	/**
	 * The caller's default is returned only when the key has never been written.
	 */
	public static boolean isLastSelectionCleanPreviousSwitch(boolean defaultValue) {
		return getPreferences().getBoolean("last_selection_clean_previous_switch", defaultValue);
	}


	public static boolean isLastSelectionRegisterSwitch(boolean defaultValue) {
		return getPreferences().getBoolean("last_selection_register_switch", defaultValue);
	}


	public static String getLastSessionId() {
		return getPreferences().getString("lek_last_session_id", null);
	}


	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(TApplication.getInstance().getApplicationContext());
	}


	public static boolean isBackupEnabled() {
		return getPreferences().getBoolean("BACKUP_KEY_NAME", false);
	}


	/**
	 * Each hint gets its own key made by appending the hint text to a fixed prefix, so distinct
	 * hint strings are tracked independently.
	 */
	public static boolean isHintChannelShown(String hint) {
		return getPreferences().getBoolean("lek_hint_channel_" + hint, false);
	}


	public static boolean isFirstPresentation() {
		return getPreferences().getBoolean("lek_is_first_presentation", false);
	}


	public static boolean isRealtimeTranslateSlides() {
		return getPreferences().getBoolean("realtime_translate_slides_v2", false);
	}


	private static void putInt(String key, int value) {
		SharedPreferences.Editor p = getPreferences().edit();
		p.putInt(key, value);
		p.apply();
	}


	/**
	 * apply() queues the write asynchronously and returns without reporting failure; the new value
	 * is readable right away from the same preferences object.
	 */
	private static void putString(String key, String value) {
		SharedPreferences.Editor p = getPreferences().edit();
		p.putString(key, value);
		p.apply();
	}


	private static void putBoolean(String key, boolean value) {
		SharedPreferences.Editor p = getPreferences().edit();
		p.putBoolean(key, value);
		p.apply();
	}


	/**
	 * Only ever stores true; no method here clears a hint flag again.
	 */
	public static void markHintChannelShown(String hint) {
		putBoolean("lek_hint_channel_" + hint, true);
	}


	public static void setLastSessionId(String sessionKey) {
		putString("lek_last_session_id", sessionKey);
	}


	public static void setBackupEnabled(boolean isChecked) {
		putBoolean("BACKUP_KEY_NAME", isChecked);
	}


	public static void setDeviceUniqueIdentifier(int random) {
		putInt("lek_device_unique_identifier", random);
	}


	public static void setDictateSlideContents(boolean isChecked) {
		putBoolean("dictate_slide_contents", isChecked);
	}


	public static void setDemoPresentationCreated(boolean value) {
		putBoolean("did_create_demo_presentation", value);
	}


	public static void setFirstPresentation(boolean value) {
		putBoolean("lek_is_first_presentation", value);
	}
}
