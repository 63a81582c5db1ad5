/*
 * Static helpers that open screens or call routines in other packages by looking up classes and
 * methods by name through reflection. Because every target is named by a string, a missing class
 * or method shows up at run time as a logged error. navigateToWebview and navigateToMessageCenter
 * fill extras into a throwaway Intent and pass it to navigateToActivity, which copies only those
 * extras into an explicit Intent for the named class. The other helpers either build their own
 * Intent or invoke a static or instance method found on the target class, choosing the overload
 * from the arguments. Each method catches every Exception, so callers get no failure signal beyond
 * the log.
 */
package com.torrator.qingyan.core.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Activity 通用跳转工具类
 */
public class ActivityNavigator {
    /**
     * Log tag shared by every error logged below.
     */
    private static final String TAG = "ActivityNavigator";

    /**
     * 打开 Webview Activity
     * @param activity 当前Activity
     * @param url H5页面URL
     * @param title 标题
     * @param showMore 是否显示更多选项
     */
    public static void navigateToWebview(Activity activity, String url, String title, boolean showMore) {
        // This Intent only carries extras. navigateToActivity discards it after copying them, so
        // any action, flags or component set on it would be lost.
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("is_show_more", showMore);
        navigateToActivity(activity, "com.torrator.qingyan.setting.CWebviewActivity", intent);
    }

    /**
     * 打开消息中心
     * @param activity 当前Activity
     * @param baseUrl H5基础URL
     */
    public static void navigateToMessageCenter(Activity activity, String baseUrl) {
        Intent intent = new Intent();
        // The path is joined with no separator: baseUrl "h5/" gives "h5/post/message", while "h5"
        // would give "h5post/message".
        intent.putExtra("url", baseUrl + "post/message");
        intent.putExtra("is_show_more", true);
        intent.putExtra("title","消息中心");
        navigateToActivity(activity, "com.torrator.qingyan.setting.CWebviewActivity", intent);
    }

    /**
     * 打开社区详情页面
     * @param activity 当前Activity
     * @param postId 帖子ID
     * @param agentId 智能体ID
     * @param h5BaseUrl H5基础URL
     */
    public static void navigateToAgentCommunity(Activity activity, int postId, String agentId, String h5BaseUrl) {
        // Builds its own explicit Intent instead of going through navigateToActivity. With postId
        // 42 and agentId "a1", the url extra is h5BaseUrl + "posts/42?assistant_id=a1"; agentId is
        // inserted as-is, with no URL encoding. The params extra is always an empty string and
        // forceDarkAllowed is always true.
        try {
            Class<?> activityClass = Class.forName("com.torrator.qingyan.community.AgentCommunityActivity");
            Intent intent = new Intent(activity, activityClass);
            intent.putExtra("url", h5BaseUrl + "posts/" + postId + "?assistant_id=" + agentId);
            intent.putExtra("agent_id", agentId);
            intent.putExtra("params", "");
            intent.putExtra("forceDarkAllowed", true);
            activity.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "AgentCommunityActivity not found", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to navigate to AgentCommunity", e);
        }
    }

    /**
     * 跳转到指定Activity
     * @param activity 当前Activity
     * @param className 目标Activity的完整类名
     * @param intent Intent对象，包含需要传递的参数
     */
    public static void navigateToActivity(Activity activity, String className, Intent intent) {
        // Class.forName resolves the target by its full name, and a ClassNotFoundException means
        // nothing is started. Only the extras of the passed Intent are carried over, so a null
        // Intent or one without extras starts the target with none. startActivity failures, such
        // as a class not declared as an activity, fall into the generic catch and are only logged.
        try {
            Class<?> targetClass = Class.forName(className);
            Intent targetIntent = new Intent(activity, targetClass);
            if (intent != null && intent.getExtras() != null) {
                targetIntent.putExtras(intent.getExtras());
            }
            activity.startActivity(targetIntent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found: " + className, e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to navigate to: " + className, e);
        }
    }

    /**
     * 处理微信绑定流程
     * @param activity 当前Activity
     * @param resVal 微信登录返回的数据
     */
    public static void handleWechatBinding(Activity activity, String resVal) {
        // Branches on the runtime type of activity. If it is an instance of UserAcountActivity,
        // bindWechat is invoked on that activity, which is also passed as the second argument.
        // Otherwise the static goToLoginByWechat is called with a null receiver. Exceptions thrown
        // inside either target arrive wrapped in InvocationTargetException and land in the last
        // catch.
        try {
            Class<?> userAccountActivityClass = Class.forName("com.torrator.qingyan.setting.UserAcountActivity");
            if (userAccountActivityClass.isInstance(activity)) {
                Method bindWechatMethod = userAccountActivityClass.getMethod("bindWechat", String.class, Activity.class);
                bindWechatMethod.invoke(activity, resVal, activity);
            } else {
                Class<?> directLoginUtilClass = Class.forName("com.torrator.qingyan.login.DirectLoginUtil");
                Method goToLoginMethod = directLoginUtilClass.getMethod("goToLoginByWechat", String.class, Activity.class);
                goToLoginMethod.invoke(null, resVal, activity);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Required class not found for wechat binding", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Required method not found for wechat binding", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle wechat binding", e);
        }
    }

    /**
     * 启动智能体Activity
     * @param activity 当前Activity
     * @param assistantId 智能体ID
     * @param params 参数对象
     */
    public static void startAgentActivity(Activity activity, String assistantId, Object params) {
        // Passing a null source selects the three-argument form of the target method.
        startAgentActivity(activity, assistantId, params, null);
    }

    /**
     * 启动智能体Activity
     * @param activity 当前Activity
     * @param assistantId 智能体ID
     * @param params 参数对象
     * @param source 来源
     */
    public static void startAgentActivity(Activity activity, String assistantId, Object params, String source) {
        // getMethod matches exact parameter types, so the target must declare JSONObject as its
        // third parameter. params is typed Object here, and anything other than a JSONObject or
        // null makes invoke throw IllegalArgumentException, which is only logged. A non-null
        // source picks the four-argument target and null picks the three-argument one, so the
        // four-argument target never receives a null source from here.
        try {
            Class<?> agentUtilsClass = Class.forName("com.torrator.qingyan.AgentUtils");
            if (source != null) {
                Method startAgentActivityMethod = agentUtilsClass.getMethod("startAgentActivity",
                    Activity.class,
                    String.class,
                    JSONObject.class,
                    String.class);
                startAgentActivityMethod.invoke(null, activity, assistantId, params, source);
            } else {
                Method startAgentActivityMethod = agentUtilsClass.getMethod("startAgentActivity",
                    Activity.class,
                    String.class,
                    JSONObject.class);
                startAgentActivityMethod.invoke(null, activity, assistantId, params);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "AgentUtils class not found", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "startAgentActivity method not found", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start agent activity", e);
        }
    }

    /**
     * 跳转到激活会员页面
     * @param activity 当前Activity
     * @param subjId 主体ID
     */
    public static void gotoActivateMemberActivity(Activity activity, String subjId) {
        // invoke is called with a null receiver, so this needs a static method with exactly these
        // parameter types. A missing method is logged as NoSuchMethodException; a non-static one
        // fails inside invoke and reaches the generic catch.
        try {
            Class<?> activateMemberActivityClass = Class.forName("com.torrator.qingyan.pay.ActivateMemberActivity");
            Method method = activateMemberActivityClass.getMethod("gotoActivateMemberActivity",Activity.class, String.class);
            method.invoke(null,activity, subjId);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ActivateMemberActivity not found", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "gotoActivateMemberActivity method not found", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to goto ActivateMemberActivity", e);
        }
    }

    /**
     * 跳转到激活会员页面（带mode参数）
     * @param activity 当前Activity
     * @param subjId 主体ID
     * @param mode 页面模式
     */
    public static void gotoActivateMemberActivity(Activity activity, String subjId, int mode) {
        try {
            Class<?> activateMemberActivityClass = Class.forName("com.torrator.qingyan.pay.ActivateMemberActivity");
            // The lookup uses int.class, so the target must take a primitive int; invoke unboxes
            // the autoboxed mode before the call.
            Method method = activateMemberActivityClass.getMethod("gotoActivateMemberActivity",Activity.class, String.class, int.class);
            method.invoke(null,activity, subjId, mode);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ActivateMemberActivity not found", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "gotoActivateMemberActivity method not found", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to goto ActivateMemberActivity", e);
        }
    }

    /**
     * 跳转到激活会员页面（带paySource参数）
     * @param activity 当前Activity
     * @param subjId 主体ID
     * @param paySource 支付来源
     */
    public static void gotoActivateMemberActivity(Activity activity, String subjId, String paySource) {
        try {
            Class<?> activateMemberActivityClass = Class.forName("com.torrator.qingyan.pay.ActivateMemberActivity");
            // Same static lookup with a String third parameter; a null paySource is passed through
            // unchanged.
            Method method = activateMemberActivityClass.getMethod("gotoActivateMemberActivity",Activity.class, String.class, String.class);
            method.invoke(null,activity, subjId, paySource);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ActivateMemberActivity not found", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "gotoActivateMemberActivity method not found", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to goto ActivateMemberActivity", e);
        }
    }
}
