// Stand-in for the MobTech FlyVerify one-tap login SDK (not served): no carrier login is possible here.
package cn.fly.verify.common.callback;

import cn.fly.verify.common.exception.VerifyException;

public abstract class OperationCallback<T> {
    public abstract void onComplete(T data);

    public abstract void onFailure(VerifyException exception);
}
