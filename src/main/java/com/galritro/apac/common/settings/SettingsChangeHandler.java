/*
 * Turns settings-changed broadcasts into typed old and new callbacks. Each registration adds a
 * receiver whose filter needs this action plus the scope and key categories, which CommsThread
 * sends when it stores a changed value. The receiver reads the value once when registered and
 * again on each broadcast, from the current environment. It calls the listener only when the
 * converted value differs.
 */
package com.galritro.apac.common.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.common.device.Utils;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Tells a listener the old and new value of one setting when the settings-changed broadcast for its
 * scope and key arrives. Declared in Java so that Kotlin (Boolean) and Java (boxed Boolean)
 * implementations both compile.
 */
public final class SettingsChangeHandler {

    public static final String ACTION_SETTINGS_CHANGED = "com.galritro.apac.settings.action.changed";

    public interface BooleanSettingsChangeListener {
        void onSettingsChanged(Boolean oldValue, Boolean newValue);
    }

    public interface StringSettingsChangeListener {
        void onSettingsChanged(String oldValue, String newValue);
    }

    private SettingsChangeHandler() {
    }

    public static void registerBooleanChangeListener(String key, Context context, BooleanSettingsChangeListener listener, String scope) {
        // Boolean.valueOf is true only for "true" in any case. null and any other text give false,
        // so a change between "false" and a missing row reports nothing.
        register(key, context, scope, Boolean::valueOf, listener::onSettingsChanged);
    }

    public static void registerStringChangeListener(String key, Context context, StringSettingsChangeListener listener, String scope) {
        // null becomes an empty string, so a missing value and an empty one compare equal and
        // report nothing.
        register(key, context, scope, value -> value == null ? "" : value, listener::onSettingsChanged);
    }

    /**
     * The context must implement BaseContext, or the cast below throws ClassCastException. The
     * receiver is then unregistered together with that context.
     */
    private static <T> void register(String key, Context context, String scope, Function<String, T> convert, BiConsumer<T, T> listener) {
        IntentFilter filter = new IntentFilter(ACTION_SETTINGS_CHANGED);
        filter.addCategory(scope);
        filter.addCategory(key);
        ((BaseContext) context).registerTTReceiver(new BroadcastReceiver() {
            // Read once, on the registering thread, as the baseline for the first change.
            private T value = convert.apply(read(context, scope, key));

            @Override
            public void onReceive(Context c, Intent intent) {
                // Reads the database rather than the intent's extras, so the listener sees what is
                // stored in the current environment.
                T newValue = convert.apply(read(context, scope, key));
                if (!Objects.equals(value, newValue)) {
                    T oldValue = value;
                    // The baseline moves before the call, so a listener that causes another
                    // broadcast is compared against the new value.
                    value = newValue;
                    listener.accept(oldValue, newValue);
                }
            }
        }, filter);
    }

    private static String read(Context context, String scope, String key) {
        // Uses the environment that is current at each read.
        Config config = CommonDatabase.get(context).configDao().findConfig(new Utils(context).environment(), scope, key);
        return config == null ? null : config.getValue();
    }
}
