package com.zentalio;

import android.provider.Settings;

import com.parse.ParseTestReset;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Starts each test like a new process: Parse may be initialized again and AppsBuilderApplication's
 * statics are back at their defaults before the app's own onCreate runs, on a device with an id.
 */
public class TestApplication extends AppsBuilderApplication {

    @Override
    public void onCreate() {
        ParseTestReset.reset();
        try {
            for (Field field : AppsBuilderApplication.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // A real device has an id of its own; Robolectric's has none.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        super.onCreate();
    }
}
