package com.torrator.qingyan.security;

public class NativeKeyStore {
    static {
        // Loaded on first use of the class. If the library is missing, that first use fails.
        System.loadLibrary("native_keys");
    }

    public static native String getMqttInstanceId();

    public static native String getMqttAccessKey();

    public static native String getMqttPassword();

    public static native String getMqttAesKeyTest();

    public static native String getMqttAesKeyProd();
}
