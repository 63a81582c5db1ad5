/*
 * Answers the superclass's queries about which device data may be collected. Phone-state and Wi-Fi
 * data follow OneKeyLoginRouter.isFlyVerifyEnabled(), the IP address is always allowed, and app
 * list, location, cell location, Android ID, OAID and advertising ID are always refused.
 */
package app.util;

import com.mob.MobCustomController;
import com.torrator.qingyan.login.OneKeyLoginRouter;

public final class PrivacyDataController extends MobCustomController {
    @Override
    public boolean isPhoneStateDataEnable() {
        return OneKeyLoginRouter.isFlyVerifyEnabled();
    }

    @Override
    public boolean isWifiDataEnable() {
        return OneKeyLoginRouter.isFlyVerifyEnabled();
    }

    @Override
    public boolean isAppListDataEnable() {
        return false;
    }

    @Override
    public boolean isLocationDataEnable() {
        return false;
    }

    @Override
    public boolean isCellLocationDataEnable() {
        return false;
    }

    @Override
    public boolean isAndroidIdEnable() {
        return false;
    }

    @Override
    public boolean isOaidEnable() {
        return false;
    }

    @Override
    public boolean isAdvertisingIdEnable() {
        return false;
    }

    @Override
    public boolean isIpAddressEnable() {
        return true;
    }
}
