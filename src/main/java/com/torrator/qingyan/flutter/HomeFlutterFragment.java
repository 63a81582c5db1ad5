package com.torrator.qingyan.flutter;

import android.content.Context;
import android.os.Bundle;

import com.torrator.qingyan.process.MainProcessLauncher;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.Logger;

/**
 * The chat tab of the home (page 0 of HomePagerFragment): the Flutter home page on the home engine.
 * The engine is made once (from MainProcessLauncher's engine group) and cached under ENGINE_ID,
 * where HomePagerActivity and the bridges (TtsVoiceBridge) find it. Native calls reach the Dart
 * side over the "agentMore" channel; while no home engine exists they are dropped (logged).
 */
public class HomeFlutterFragment extends FlutterFragment {
    public static final String ENGINE_ID = "com.torrator.qingyan.home";
    private static final String TAG = "HomeFlutterFragment";
    private static final String CHANNEL = "agentMore";

    public static HomeFlutterFragment newInstance(Context context) {
        preWarmEngine(context);
        HomeFlutterFragment fragment = new HomeFlutterFragment();
        Bundle args = new Bundle();
        args.putString("cached_engine_id", ENGINE_ID);
        fragment.setArguments(args);
        return fragment;
    }

    /** Makes and caches the home engine unless it exists; returns it. */
    public static synchronized FlutterEngine preWarmEngine(Context context) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get(ENGINE_ID);
        if (engine == null) {
            Context appContext = context.getApplicationContext();
            engine = MainProcessLauncher.flutterEngineGroup != null
                    ? MainProcessLauncher.flutterEngineGroup.createAndRunEngine(appContext, null)
                    : new FlutterEngine(appContext);
            FlutterEngineCache.getInstance().put(ENGINE_ID, engine);
        }
        return engine;
    }

    /** Sends a call to the home page; false when no home engine exists. */
    private static boolean send(String method, Object arguments, MethodChannel.Result result) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get(ENGINE_ID);
        if (engine == null) {
            Logger.info(TAG, method + " ignored: home flutter engine unavailable.");
            return false;
        }
        new MethodChannel(engine.getDartExecutor(), CHANNEL).invokeMethod(method, arguments, result);
        return true;
    }

    /**
     * Back press: the Flutter page pops its own route if it has one; when it answers anything but
     * true (or cannot answer), onNotHandled runs the native back.
     */
    public static void requestFlutterPop(Runnable onNotHandled) {
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object handled) {
                if (!Boolean.TRUE.equals(handled)) {
                    onNotHandled.run();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onNotHandled.run();
            }

            @Override
            public void notImplemented() {
                onNotHandled.run();
            }
        };
        if (!send("requestPop", null, result)) {
            onNotHandled.run();
        }
    }

    public static void openNewConversation() {
        send("openNewConversation", null, null);
    }

    /** A new conversation without the page's opening animation and prompt. */
    public static void openNewConversationSilently() {
        send("openNewConversationSilently", null, null);
    }

    /** Opens a conversation of the history on the home page; false when no home engine exists. */
    public static boolean openConversation(String assistantId, String conversationId, String sourceTag) {
        Map<String, Object> args = new HashMap<>();
        args.put("assistant_id", assistantId);
        args.put("conversation_id", conversationId);
        args.put("source", sourceTag);
        return send("openConversation", args, null);
    }

    /** The same for a main-chat history entry (TopPopupDialog calls it by name). */
    public static boolean openMainChatHistoryConversation(String assistantId, String conversationId, String flutterRoute) {
        return openConversation(assistantId, conversationId, flutterRoute);
    }

    public static void notifyTtsStop() {
        send("onTtsStop", null, null);
    }

    public static void notifyLogout() {
        Map<String, Object> args = new HashMap<>();
        args.put("reason", "manual");
        args.put("timestamp", System.currentTimeMillis());
        send("onLogout", args, null);
    }

    /** Files shared into the app (content URIs) go to the page's input. */
    public void addInputFiles(List<?> files) {
        List<String> uris = new ArrayList<>();
        for (Object file : files) {
            uris.add(String.valueOf(file));
        }
        send("addInputFiles", uris, null);
    }

    public void addInputFilePath(String filePath) {
        send("addInputFilePath", filePath, null);
    }

    /** Height of the native bottom tab bar in logical pixels, for the page's bottom padding. */
    public void setNativeTabbarInset(float insetDp) {
        send("setNativeTabbarInset", (double) insetDp, null);
    }
}
