/*
 * Typed accessors over the shared preferences returned by DialogUtils.getPreferences, with one
 * getter or setter per key. Getters return a fixed default when a key is absent, and the string
 * getters turn a null into that same default, so they never return null. Setters write one key and
 * finish with apply, which updates the in-memory values at once and writes to disk in the
 * background. Each key must be stored with the type its getter reads, because SharedPreferences
 * throws ClassCastException on a type mismatch. The methods keep no state of their own.
 */
package app.storage;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.DialogUtils;

/**
 * Each method takes the Context only to reach the preferences. A null context fails
 * checkNotNullParameter with an exception before anything is read or written.
 */
public abstract class PreferencesKt {
    /**
     * The default depends on the platform check: "2" when DialogUtils.isAndroidQOrLater is true,
     * otherwise "0". The null fallback re-evaluates the same default. The value is a string, so it
     * must be written with putString.
     */
    public static final String getAppTheme(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String string = DialogUtils.getPreferences(context).getString("app_theme_val", DialogUtils.isAndroidQOrLater(context) ? "2" : "0");
        return string == null ? DialogUtils.isAndroidQOrLater(context) ? "2" : "0" : string;
    }

    /**
     * Defaults to false, so until setDoNotLoseFilesDialogShowed stores true the dialog counts as
     * not yet shown.
     */
    public static final boolean getDoNotLoseFilesDialogShowed(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("do_not_lose_files_dialog_showed", false);
    }

    /**
     * Defaults to 1 rather than 0 when the key was never written; setFullAdCount writes the same
     * int key.
     */
    public static final int getFullAdCount(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getInt("fullad_count", 1);
    }

    /**
     * String-typed setting with default "1"; anything that writes this key must store a string, or
     * this read throws.
     */
    public static final String getIntruderTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String string = DialogUtils.getPreferences(context).getString("intruder_time", "1");
        return string == null ? "1" : string;
    }

    /**
     * One of the flags that default to true when unset.
     */
    public static final boolean getIntruderSelfie(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("intruder_selfie", true);
    }

    /**
     * Reads the same key that setPatternLock writes, defaulting to false.
     */
    public static final boolean getPatternLock(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("pattern_lock", false);
    }

    public static final boolean getPatternVisible(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("pattern_visible", true);
    }

    /**
     * Reads the key that setStatus writes, defaulting to false.
     */
    public static final boolean getStatus(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("status", false);
    }

    public static final boolean getTrashEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("trash_enabled", true);
    }

    public static final boolean getUnlockWithFinger(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("unlock_with_finger", false);
    }

    /**
     * Empty string until setLastMailSent stores a value.
     */
    public static final String getLastMailSent(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String string = DialogUtils.getPreferences(context).getString("last_mail_sent", "");
        return string == null ? "" : string;
    }

    /**
     * Counter defaulting to 0. setNewIntruderCount replaces it whole, so an increment is this read
     * followed by that write.
     */
    public static final int getNewIntruderCount(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getInt("new_intruder_count", 0);
    }

    public static final boolean getPinAlreadyCreated(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("pin_already_created", false);
    }

    /**
     * Defaults to 4 when no PIN length has been saved; setPinDigitsCount stores an int under the
     * same key.
     */
    public static final int getPinDigitsCount(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getInt("pin_digits_count", 4);
    }

    public static final boolean getPlayOurPlayer(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("play_our_player", true);
    }

    public static final boolean getPlayNextVideo(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getBoolean("play_next_video", true);
    }

    /**
     * Int stored under the key "value", default 1; setValue writes it.
     */
    public static final int getValue(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getInt("value", 1);
    }

    /**
     * Address of the PIN mail service; empty when unset (PinMailer then uses its built-in address).
     */
    public static final String getPinMailUrl(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String string = DialogUtils.getPreferences(context).getString("pinmail_url", "");
        return string == null ? "" : string;
    }

    public static final String getRecoveryMail(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String string = DialogUtils.getPreferences(context).getString("recovery_mail", "");
        return string == null ? "" : string;
    }

    /**
     * String with default "2"; setSlideshow also stores a string, so the read type stays
     * consistent.
     */
    public static final String getSlideshow(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String string = DialogUtils.getPreferences(context).getString("slideshow", "2");
        return string == null ? "2" : string;
    }

    /**
     * Int with default 0; setSortOrder writes the same key as an int.
     */
    public static final int getSortOrder(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return DialogUtils.getPreferences(context).getInt("sort_order", 0);
    }

    /**
     * apply returns at once, and a getter called right after sees the new value because the
     * in-memory copy is updated first.
     */
    public static final void setDoNotLoseFilesDialogShowed(Context $this$setValue, boolean value) {
        Intrinsics.checkNotNullParameter($this$setValue, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences($this$setValue).edit();
        edit.putBoolean("do_not_lose_files_dialog_showed", value);
        edit.apply();
    }

    public static final void setFullAdCount(Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putInt("fullad_count", value);
        edit.apply();
    }

    /**
     * Chained form of the same edit, put and apply steps used by the other setters.
     */
    public static final void setPatternLock(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        DialogUtils.getPreferences(context).edit().putBoolean("pattern_lock", value).apply();
    }

    public static final void setStatus(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putBoolean("status", value);
        edit.apply();
    }

    /**
     * checkNotNullParameter rejects a null value before any edit begins, so the stored string is
     * never null.
     */
    public static final void setLastMailSent(Context context, String value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(value, "value");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putString("last_mail_sent", value);
        edit.apply();
    }

    public static final void setNewIntruderCount(Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putInt("new_intruder_count", value);
        edit.apply();
    }

    public static final void setPinAlreadyCreated(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putBoolean("pin_already_created", value);
        edit.apply();
    }

    public static final void setPinDigitsCount(Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putInt("pin_digits_count", value);
        edit.apply();
    }

    public static final void setValue(Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putInt("value", value);
        edit.apply();
    }

    /**
     * An empty string stored here reads back the same as an unset key, because getRecoveryMail
     * also defaults to empty.
     */
    public static final void setRecoveryMail(Context context, String value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(value, "value");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putString("recovery_mail", value);
        edit.apply();
    }

    public static final void setSlideshow(Context context, String value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(value, "value");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putString("slideshow", value);
        edit.apply();
    }

    /**
     * Stores an int, matching the getInt read in getSortOrder.
     */
    public static final void setSortOrder(Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = DialogUtils.getPreferences(context).edit();
        edit.putInt("sort_order", value);
        edit.apply();
    }
}
