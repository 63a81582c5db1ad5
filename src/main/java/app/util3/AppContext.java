/*
 * Holds one process-wide AppContext whose Application and Context fields stay null until init
 * runs; each getter just returns those fields, so callers must run init before using any of them.
 */
package app.util3;

import android.app.Application;
import android.content.Context;

/**
 * 全局的 AppContext，作为全局获取 Application 和 Context 的类
 *
 */
public final class AppContext {

  public Context appContext;
  public Application application;

  /**
   * This is the same object InstanceHolder creates, so instance and getInstance() are
   * interchangeable.
   */
  public static final AppContext instance = InstanceHolder.INSTANCE;

  public static AppContext getInstance() {
    return InstanceHolder.getInstance();
  }


  public void init(Application application) {

    this.application = application;
    this.appContext = application.getApplicationContext();

  }

  public static abstract class InstanceHolder {
    public static final AppContext INSTANCE = new AppContext();

    public static AppContext getInstance() {
      return INSTANCE;
    }
  }

  public Application getApplication() {
    return application;
  }

  public Context getContext() {
    return appContext;
  }

  public Context getApplicationContext() {
    return appContext;
  }

  public Context getIContext() {
    return appContext;
  }


}
