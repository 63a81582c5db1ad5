package com.torrator.qingyan.security;

public class NativeKeyStore {
    // The keys of the native library (libnative_keys) come from settings instead: the system
    // properties native_keys.<name> below. A key not set is null.
    private static String key(String name) {
        return System.getProperty("native_keys." + name);
    }

    public static String getMqttInstanceId() { return key("mqtt_instance_id"); }

    public static String getMqttAccessKey() { return key("mqtt_access_key"); }

    public static String getMqttPassword() { return key("mqtt_password"); }

    public static String getMqttAesKeyTest() { return key("mqtt_aes_key_test"); }

    public static String getMqttAesKeyProd() { return key("mqtt_aes_key_prod"); }
}
