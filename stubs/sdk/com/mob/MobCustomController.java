// Stand-in for the MobTech SDK (not served): the privacy switches the app hands to Mob SDKs.
package com.mob;

/** Which device data the Mob SDKs may collect; the app answers each. */
public abstract class MobCustomController {
    public abstract boolean isPhoneStateDataEnable();

    public abstract boolean isWifiDataEnable();

    public abstract boolean isAppListDataEnable();

    public abstract boolean isLocationDataEnable();

    public abstract boolean isCellLocationDataEnable();

    public abstract boolean isAndroidIdEnable();

    public abstract boolean isOaidEnable();

    public abstract boolean isAdvertisingIdEnable();

    public abstract boolean isIpAddressEnable();
}
