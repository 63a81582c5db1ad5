/*
 * Turns the server's reply to the HD image request into the result of an RxJava SingleEmitter. On
 * success it emits the returned image URL, or an error if that URL is empty. On failure it emits a
 * RequestException for code 10001 and a plain Throwable for any other code. Either way, when
 * member status is not 2, it first asks the fragment to refresh its HD download count.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.text.TextUtils;

import com.torrator.qingyan.bean.aiimage.HDImageInfo;
import com.torrator.qingyan.network.AMRetrofitCallback;

import io.reactivex.rxjava3.core.SingleEmitter;

import app.util3.AppConfig;

public class HdImageCallback extends AMRetrofitCallback {

    private final PreviewDialogFragment fragment;

    private final SingleEmitter<String> emitter;

    public HdImageCallback(PreviewDialogFragment fragment, SingleEmitter<String> emitter) {
        this.fragment = fragment;
        this.emitter = emitter;
    }

    @Override
    public void success(Object output) {
        onImageInfo((HDImageInfo) output);
    }

    public void onImageInfo(HDImageInfo hdImageInfo) {
        if(AppConfig.getInstance().getMemberStatus() != 2){
            fragment.fetchHdDownloadTimes();
        }
        String hdImageUrl = hdImageInfo.getImageUrl();
        // Emits only while the subscriber is still attached, so a result that arrives after
        // disposal is dropped.
        if (!emitter.isDisposed()) {
            if (TextUtils.isEmpty(hdImageUrl)) {
                emitter.onError(new Throwable("getHudImgUrl success but url is empty"));
            } else {
                emitter.onSuccess(hdImageUrl);
            }
        }
    }

    @Override
    public void failed(int errCode, String errorMsg) {
        if(AppConfig.getInstance().getMemberStatus() != 2){
            fragment.fetchHdDownloadTimes();

        }
        if (!emitter.isDisposed()) {
            if (errCode == 10001) {
                emitter.onError(new RequestException(errorMsg));
            } else {
                emitter.onError(new Throwable(errorMsg));
            }
        }
    }
}
