/*
 * Shows a file preview in a bottom-sheet dialog whose web view loads a hosted preview page for the
 * file. The two factory methods store the file reference, name, type and an optional highlight
 * with page index in the arguments; onCreate copies them into fields, and onCreateDialog builds
 * the dialog from those fields. The dialog is cached in a field until onDestroyView clears it, so
 * the retained instance builds a fresh dialog, web view and page load for each new view.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.ScreenUtils;
import app.util.FileTypeIconSetter;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;

import java.util.HashMap;
import java.util.Map;

import app.util3.HttpUtils;
import app.util3.Analytics;

import app.logging.Logger;

public class DocReaderDialogFragment extends DialogFragment {
    public Dialog dialog;
    /**
     * fileName, fileType and highlightData fall back to empty strings when absent from the
     * arguments; newsData has no fallback.
     */
    public String newsData, fileName, fileType, highlightData;
    public TextView fileNameView;

    public interface DismissListener {

    }

    public static DocReaderDialogFragment newInstance(String newsData, String fileName, String fileType) {
        // Plain preview: passes page 0 and no highlight data, so neither the highlight nor the
        // page argument is stored.
        return newInstanceWithHighlight(newsData, fileName, fileType, 0, null);
    }

    public static DocReaderDialogFragment newInstanceWithHighlight(String newsData, String fileName, String fileType, int pageIndex, String data) {
        DocReaderDialogFragment dialogFragment = new DocReaderDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_news_data", newsData);
        args.putString("key_file_preview_file_name", fileName);
        args.putString("key_file_preview_file_type", fileType);
        // The page index is stored only together with non-empty highlight data, and onCreateDialog
        // reads it only in that case.
        if (!TextUtils.isEmpty(data)) {
            args.putString("key_file_preview_data_highlight", data);
            args.putInt("key_file_preview_page", pageIndex);
        }
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsData = getArguments().getString("key_news_data");
        highlightData = getArguments().getString("key_file_preview_data_highlight", "");
        fileName = getArguments().getString("key_file_preview_file_name", "");
        fileType = getArguments().getString("key_file_preview_file_type", "");
        setCancelable(true);
        // 保存Fragment的实例状态
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Built once per view lifecycle. onDestroyView clears it, so a recreated activity gets a new one.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            // The page-view event is sent only when a new dialog is built, with the file reference
            // as its value.
            Map<String, String> bindMap=new HashMap<>();
            bindMap.put("ct","preview_file");
            bindMap.put("ctvl",newsData);
            Analytics.getInstance().sendPageViewWithParams("detail",bindMap);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_docreader_layout, null);
            ImageView iv_close = view.findViewById(R.id.iv_close);
            AMWebview pdfDoc = view.findViewById(R.id.pdf_doc);
            fileNameView = view.findViewById(R.id.iv_file_name);
            fileNameView.setText(fileName);
            ImageView iconView = view.findViewById(R.id.iv_file_icon);

            FileTypeIconSetter.INSTANCE.setFileTypeIcon(iconView, fileType);
            pdfDoc.setWebTypeName("doc");
            // Starts at a fixed 100 percent scale; together with the settings below, the page uses
            // a wide viewport and pinch zoom without on-screen zoom buttons.
            pdfDoc.getWebView().setInitialScale(100);
            WebSettings webSettings = pdfDoc.getWebView().getSettings();
            webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小

            webSettings.setSupportZoom(true); // 支持缩放
            webSettings.setBuiltInZoomControls(true);  //设置内置的缩放控件。
            webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
            // 告诉 WebView 是否需要先调整内容以适合页面。
            webSettings.setLoadWithOverviewMode(false);
            // The file reference is URL-encoded into the query, while highlight data is appended
            // unencoded; highlight "abc" on page 3 adds "&data=abc&page=3".
            String url = "https://preview.example/front-h5/pdfPreview.html?file=" + HttpUtils.urlEncode(newsData);
            if (!TextUtils.isEmpty(highlightData)) {
                int pageIndex = getArguments().getInt("key_file_preview_page", 0);
                url = url + ("&data=" + highlightData + "&page=" + pageIndex);
            }
            Logger.log("-->预览文件地址：" + url);

            pdfDoc.loadUrl(url);
            // Closing logs a click event and then dismisses through getDialog.
            iv_close.setOnClickListener(view1 -> {
                Map<String, String> closeMap = new HashMap<>();
                closeMap.put("ct", "preview_file_close");
                Analytics.getInstance().sendClickWithParams("detail", closeMap);
                getDialog().dismiss();
            });
            dialog.setContentView(view);
            // Outside touches do not close the preview, but setCancelable(true) in onCreate still
            // lets the back key cancel it.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.BOTTOM;
            wl.width = ScreenUtils.getScreenWidth(getActivity());
            // Same sheet size as the cloud list: full width and 88% of screen height.
            wl.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.88f);
            wl.alpha = 1f;
            wl.dimAmount = 0.5f;
            window.setAttributes(wl);
            initView(view);
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache makes the next onCreateDialog build a new dialog and reload the
        // preview.
        dialog = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final void initView(View view) {

    }


    public void setOnDismissListener(DismissListener listener) {
    }

}
