package com.branonia.util.dpreference;

/**
 * Typed key-value store; every getter takes the value to return when the key is missing.
 */
interface PreferenceStore {

    void remove(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    int getInt(String key, int defValue);

    void putBoolean(String key, boolean value);

    boolean contains(String key);

    void putFloat(String key, float value);

    String getString(String key, String defValue);

    void putString(String key, String value);

    float getFloat(String key, float defValue);

    boolean getBoolean(String key, boolean defValue);

    long getLong(String key, long defValue);
}
