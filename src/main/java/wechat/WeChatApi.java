package wechat;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import app.util3.AppContext;

/**
 * The app's WeChat open SDK handle (app id as in WXEntryActivity) and the channel that carries a
 * WeChat auth code from WXEntryActivity to the screen that asked for it (login or account
 * binding). An observer only gets the auth results posted after it started observing, so a screen
 * opened later does not act on an old code.
 */
public final class WeChatApi {

    public static final String APP_ID = "YOUR_WX_APP_ID";

    private static IWXAPI sApi;

    private WeChatApi() {
    }

    public static synchronized IWXAPI getApi() {
        if (sApi == null) {
            sApi = WXAPIFactory.createWXAPI(AppContext.getInstance().getContext(), APP_ID, true);
            sApi.registerApp(APP_ID);
        }
        return sApi;
    }

    public static boolean isInstalled(Context context) {
        return getApi().isWXAppInstalled();
    }

    /** A successful WeChat authorization: the code the server exchanges for the account. */
    public static class WeChatAuthResp {
        public final String code;

        public WeChatAuthResp(String code) {
            this.code = code;
        }
    }

    /**
     * Auth results; each observer sees only those posted after it registered. One observer at a
     * time, the screen that registered last (the one that asked WeChat): registering again (a new
     * method reference on each resume) takes the place of the one before, so a result is handled once.
     */
    public static final class AuthEvents extends MutableLiveData<WeChatAuthResp> {
        private int mVersion;
        private final Map<Observer<? super WeChatAuthResp>, Observer<WeChatAuthResp>> mWrappers = new HashMap<>();

        @Override
        public void observe(LifecycleOwner owner, Observer<? super WeChatAuthResp> observer) {
            for (Observer<WeChatAuthResp> before : mWrappers.values()) {
                super.removeObserver(before);
            }
            mWrappers.clear();
            final int[] seen = {mVersion};
            Observer<WeChatAuthResp> wrapper = value -> {
                if (mVersion > seen[0]) {
                    seen[0] = mVersion;
                    observer.onChanged(value);
                }
            };
            mWrappers.put(observer, wrapper);
            super.observe(owner, wrapper);
        }

        @Override
        public void removeObserver(Observer<? super WeChatAuthResp> observer) {
            Observer<WeChatAuthResp> wrapper = mWrappers.remove(observer);
            if (wrapper == null) {
                mWrappers.values().remove(observer);
            }
            super.removeObserver(wrapper != null ? wrapper : observer);
        }

        @Override
        public void setValue(WeChatAuthResp value) {
            mVersion++;
            super.setValue(value);
        }
    }

    public static final AuthEvents authEvents = new AuthEvents();

    public static final class WeChatEventBus {
        private WeChatEventBus() {
        }

        /** Callable from any thread; observers get it on the main thread. */
        public static void post(WeChatAuthResp resp) {
            authEvents.postValue(resp);
        }

        public static void register(LifecycleOwner owner, Observer<WeChatAuthResp> observer) {
            authEvents.observe(owner, observer);
        }

        public static void unregister(Observer<WeChatAuthResp> observer) {
            authEvents.removeObserver(observer);
        }
    }
}
