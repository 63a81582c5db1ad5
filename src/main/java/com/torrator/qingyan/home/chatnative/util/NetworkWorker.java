/*
 * Worker for WorkManager that decodes its input into a ChatRequestParam when constructed; doWork
 * then reports success immediately.
 */
package com.torrator.qingyan.home.chatnative.util;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;

public class NetworkWorker extends Worker {
    /**
     * Set once in the constructor; Gson returns null here when the input has no "key" entry.
     */
    public ChatRequestParam requestParam;

    public NetworkWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // The request is passed in as JSON under the "key" input entry
        Data data = workerParams.getInputData();
        String value = data.getString("key");
        requestParam = new Gson().fromJson(value, ChatRequestParam.class);
    }

    @Override
    public Result doWork() {
        // Success carries no output data.
        return Result.success();
    }
}
