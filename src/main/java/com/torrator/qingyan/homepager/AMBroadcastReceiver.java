/*
 * Listens for the in-car voice text broadcast and forwards its rawText to the chat as an EventBus
 * ChatEvent posted on the main thread. Broadcasts with another action are ignored, and empty or
 * missing text is only logged.
 */
package com.torrator.qingyan.homepager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.StringUtils;

import com.torrator.qingyan.ChatEvent;

import org.greenrobot.eventbus.EventBus;

import app.logging.Logger;

public class AMBroadcastReceiver extends BroadcastReceiver {
    // 车机语音输入的广播 action
    public static String VOICE_INPUT_ACTION = "com.byd.autovoice.TEXT_INPUT";
    public String logTag = "AMBroadcastReceiver ";

    public static void sendPromptFromVoice(String prompt) {
        // Spaces are encoded with StringUtils before the prompt is posted as a send-prompt
        // ChatEvent on the default EventBus.
        prompt = StringUtils.encodeSpaces(prompt);
        EventBus.getDefault().post(new ChatEvent("send_prompt_from_byd_voice", prompt));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (VOICE_INPUT_ACTION.equals(action)) {
            String rawText = intent.getStringExtra("rawText");
            Logger.info(logTag + "byd voice input: " + rawText);
            if (!TextUtils.isEmpty(rawText)) {
                final String realText = rawText;
                // Posting through a main-looper Handler runs the send on the main thread after
                // onReceive returns.
                new Handler(Looper.getMainLooper()).post(() -> {
                    sendPromptFromVoice(realText);
                });
            }
        }
    }
}
