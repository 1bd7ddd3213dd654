package com.branonia.util.dpreference;

/**
 * Typed key-value store; every getter takes the value to return when the key is missing.
 */
interface PreferenceStore {

    void remove2(String key);

    void putInt2(String key, int value);

    void putLong2(String key, long value);

    int getInt2(String key, int defValue);

    void putBoolean2(String key, boolean value);

    boolean contains2(String key);

    void putFloat2(String key, float value);

    String getString2(String key, String defValue);

    void putString2(String key, String value);

    float getFloat2(String key, float defValue);

    boolean getBoolean2(String key, boolean defValue);

    long getLong2(String key, long defValue);
}
