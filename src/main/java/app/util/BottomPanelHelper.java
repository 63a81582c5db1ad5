/*
 * Builds the bottom panel for the write and translate functions and the option popup they open.
 * bindBottomPanel picks the panel from the function string: for write, the chosen scene chip
 * drives a row of params; for translate, the first scene's first two params become the source and
 * target rows, and their default options are stored in the map h. Tapping a language row disables
 * it and opens showLanguagePopup with a callback that receives the chosen option and the dismissal
 * and passes events outward through PanelListener. A TextWatcher swaps the target between Chinese
 * and English until the user picks one.
 */
package app.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adapter.OptionAdapter;
import adapter.ParamAdapter;
import adapter.TypeListAdapter;
import app.util3.CollectionUtils;
import app.util3.LanguageDetector;

/**
 * Has only static members. State shared between calls lives in the map and the one-element arrays
 * that callers pass in.
 */
public abstract class BottomPanelHelper {

    /**
     * Same as showOptionPopup. It is used for the source-language row, whose chosen label ends up
     * in ctvlHolder.
     */
    public static void showOptionPopupSimple(ImageView imageView, LinearLayout parent, Activity activity, HashMap h, HomeBottomData.SceneData.ParamsBean paramsBean, String[] ctvlHolder, String[] extraHolder, TextView textView, PanelListener panelListener, HomeBottomData.SceneData sceneData,final View anchor) {
        showOptionPopup(imageView,parent,activity,h,paramsBean,ctvlHolder,extraHolder,textView,panelListener,sceneData,anchor);
    }

    /**
     * Entry point for the input's TextWatcher. It passes the flag's value at the moment of the
     * text change straight to updateTargetLanguage.
     */
    public static void onSourceTextChanged(String sourceText, TextView sourceLangTextView, TextView targetLangTextView, HashMap h, PanelListener panelListener, HomeBottomData.SceneData sceneData, boolean userSelectedTargetLang){
        updateTargetLanguage(sourceText,sourceLangTextView,targetLangTextView,h,panelListener,sceneData,userSelectedTargetLang);
    }

    /**
     * Hides both the write panel and the translate panel under rootView, without notifying any
     * listener.
     */
    public static void hideAiPanels(final View rootView) {
        rootView.findViewById(R.id.ll_aiwrite).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_aitranste).setVisibility(View.GONE);
    }

    /**
     * Hides the write panel and fires onClose on the listener, if one is set; closeTranslatePanel
     * does the same for the translate panel.
     */
    public static void closeWritePanel(LinearLayout linearLayout, PanelListener panelListener, View view) {
        linearLayout.setVisibility(View.GONE);
        notifyClose(panelListener);
    }

    public static void closeTranslatePanel(LinearLayout linearLayout, PanelListener panelListener, View view) {
        linearLayout.setVisibility(View.GONE);
        notifyClose(panelListener);
    }

    /**
     * Opens the language popup for the source row and wraps the outer listener in a
     * TranslatePanelCallback. That callback records the chosen label in ctvlHolder, turns the
     * arrow back and re-enables parent after dismissal.
     */
    public static void showOptionPopup(ImageView imageView, LinearLayout parent, Activity activity, HashMap h, HomeBottomData.SceneData.ParamsBean paramsBean, String[] ctvlHolder, String[] extraHolder, TextView textView, PanelListener panelListener, HomeBottomData.SceneData sceneData,final View anchor) {
        imageView.setImageResource(R.drawable.icon_aidraw_up);
        // Disabling the row keeps a second tap from opening another popup; the callback's onClose
        // turns it back on 200 ms after the popup is dismissed.
        parent.setEnabled(false);
        showLanguagePopup(activity,anchor , h, paramsBean,new TranslatePanelCallback(ctvlHolder,extraHolder,imageView,h,paramsBean,textView,panelListener,sceneData,parent));
    }

    /**
     * Target-row variant. Its TranslatePanelFlagCallback also sets userSelectedFlag[0] to true,
     * which stops updateTargetLanguage from overriding the user's choice, and it stores the label
     * in extraHolder.
     */
    public static void showOptionPopupWithFlag(ImageView imageView,LinearLayout parent, Activity activity, HashMap h, HomeBottomData.SceneData.ParamsBean paramsBean, boolean[] userSelectedFlag, String[] extraHolder, String[] ctvlHolder, TextView textView,
                                               final PanelListener panelListener, final HomeBottomData.SceneData sceneData, View anchor){
        imageView.setImageResource(R.drawable.icon_aidraw_up);
        parent.setEnabled(false);
        showLanguagePopup(activity, anchor,  h, paramsBean,new TranslatePanelFlagCallback(userSelectedFlag,extraHolder,ctvlHolder,imageView,h,paramsBean,textView,panelListener,sceneData,parent));
    }

    /**
     * Null-safe onClose; the popup's dismiss listener and both close methods go through here.
     */
    public static void notifyClose(PanelListener panelListener) {
        if (panelListener != null) {
            panelListener.onClose();
        }
    }

    /**
     * Replaces each {{word}} placeholder with its value from chatParamData, or with nothing when
     * the key is missing or the value is empty. For example, "Hi {{name}}{{x}}!" with name=Ann
     * gives "Hi Ann!". Only word characters are matched, so "{{a-b}}" is left as it is.
     */
    public static String fillPlaceholders(String question, HashMap<String, String> chatParamData) {
        // 描述: 正则表达式模式，用于匹配双花括号之间的内容，例如 {{key}}
        Pattern pattern = Pattern.compile("\\{\\{(\\w+)\\}\\}");
        java.util.regex.Matcher matcher = pattern.matcher(question);
        // 描述: 用于构建替换后的字符串的 StringBuffer
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // 描述: 获取模板中的占位符 <name>
            String key = matcher.group(1);
            // 描述: 获取对应的填充值，如果没有则为空字符串
            String value = chatParamData.containsKey(key) ? chatParamData.get(key) : "";
            // 描述: 如果值为空，则用空字符串替换 | 否则，用实际值替换
            if (value.isEmpty()) {
                matcher.appendReplacement(result, "");
            } else {
                // quoteReplacement makes dollar signs and backslashes in the value literal;
                // without it, a value such as "$1" would be read as a group reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
            }
        }
        // 描述: 将匹配后的剩余部分添加到结果中
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Swaps the target language automatically only while the user has not picked a target, the
     * input is non-empty and the source row's whole text equals "自动检测". Chinese input while the
     * target is "中文" switches the target to "英文", and English input sets "中文". Each switch updates
     * the label and h["target_lang"] and fires onSceneChanged.
     */
    public static void updateTargetLanguage(String sourceText, TextView sourceTextView, TextView targetTextView, HashMap h, PanelListener panelListener, HomeBottomData.SceneData sceneData, boolean userSelectedTargetLang) {
        // 目标语言未被手动选择
        if (!userSelectedTargetLang && !TextUtils.isEmpty(sourceText)) {
            // 源语言自动检测参数
            if (TextUtils.equals("自动检测", sourceTextView.getText().toString())) {
                if (LanguageDetector.isChinese(sourceText.toString()) && TextUtils.equals("中文", targetTextView.getText().toString())) {
                    targetTextView.setText("英文");
                    h.put("target_lang", "英文");
                    if (panelListener != null) {
                        panelListener.onSceneChanged(sceneData);
                    }
                }
                // This check is independent of the first branch and ignores the current target, so
                // English input sets "中文" again and fires onSceneChanged on every text change.
                if (LanguageDetector.isEnglish(sourceText)) {
                    targetTextView.setText("中文");
                    h.put("target_lang", "中文");
                    if (panelListener != null) {
                        panelListener.onSceneChanged(sceneData);
                    }
                }
            }
        }
    }

    /**
     * Shows the panel that matches bottomData.getFunction(), either "write" or "translate"; any
     * other value leaves the view untouched. The map h collects the selected param values and is
     * shared with the adapters and the popup callbacks. Returns at once when activity is null.
     */
    public static void bindBottomPanel(HomeBottomData.BottomData bottomData, final HashMap<String, String> h, View view, final Activity activity, EditText editText, final PanelListener panelListener) {
        if (activity == null) {
            return;
        }
        // write
        if (TextUtils.equals(bottomData.getFunction(), "write")) {
            LinearLayout rootView = view.findViewById(R.id.ll_aiwrite);
            rootView.setVisibility(View.VISIBLE);
            RecyclerView rvList = view.findViewById(R.id.rv_aidraw_type);
            RecyclerView mRvRequest = view.findViewById(R.id.rv_aidraw_request);
            ImageView mIvWriteClose = view.findViewById(R.id.iv_aiwrite_close);
            TextView mTvWriteTitle = view.findViewById(R.id.tv_aiwrite_title);
            ImageView mIvWriteIcon = view.findViewById(R.id.iv_aiwrite_icon);
            TextView textViewParam = view.findViewById(R.id.tv_aiwrite_subtitle_one);
            mTvWriteTitle.setText(bottomData.getDescription());
            Glide.with(activity).load(bottomData.getIcon_light()).placeholder(R.drawable.shape_news_bg).error(R.drawable.shape_news_bg).into(mIvWriteIcon);
            mIvWriteClose.setOnClickListener(v -> closeWritePanel(rootView, panelListener, v));
            // 副标题
            TextView mTvWriteSubTwo = view.findViewById(R.id.tv_aiwrite_subtitle_two);
            // The second subtitle and the param row start hidden and appear only once a scene that
            // has params is shown.
            mTvWriteSubTwo.setVisibility(View.GONE);
            mRvRequest.setVisibility(View.GONE);
            textViewParam.setText(bottomData.getScene_title());
            // Scenes列表显示0号位
            if (!CollectionUtils.isCollectionEmpty(bottomData.getScenes())) {
                rvList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                TypeListAdapter typeListAdapter = new TypeListAdapter(bottomData.getScenes(), activity);
                rvList.setAdapter(typeListAdapter);
                // Write场景改变时,把默认Scene传过去, 并展示Scene对应的Param
                HomeBottomData.SceneData sceneData = bottomData.getScenes().get(0);
                LinearLayoutManager paramLayoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
                ParamAdapter paramAdapter = new ParamAdapter(activity, h);
                mRvRequest.setLayoutManager(paramLayoutManager);
                mRvRequest.setAdapter(paramAdapter);
                // On chip selection, a scene with params fills and shows the param row, while a
                // null or param-less scene hides it. Either way the event goes on outward.
                typeListAdapter.setListener(new PanelListener() {
                    @Override
                    public void onSceneChanged(HomeBottomData.SceneData currentScene) {
                        if (currentScene != null && !CollectionUtils.isCollectionEmpty(currentScene.getParams())) {
                            paramAdapter.setSceneData(currentScene);
                            mTvWriteSubTwo.setText(currentScene.getParam_title());
                            mTvWriteSubTwo.setVisibility(View.VISIBLE);
                            mRvRequest.setVisibility(View.VISIBLE);
                        } else {
                            mTvWriteSubTwo.setVisibility(View.GONE);
                            mRvRequest.setVisibility(View.GONE);
                        }
                        // 继续向外层传递事件
                        if (panelListener != null) {
                            panelListener.onSceneChanged(currentScene);
                        }
                    }
                });
                // The param adapter's popup, scene and close events are passed straight through to
                // the outer listener.
                paramAdapter.setListener(new PanelListener() {
                    @Override
                    public void onPopupShown(PopupWindow popupWindow) {
                        if (panelListener != null) {
                            panelListener.onPopupShown(popupWindow);
                        }
                    }

                    @Override
                    public void onSceneChanged(HomeBottomData.SceneData currentScene) {
                        // 继续向外层传递事件
                        if (panelListener != null) {
                            panelListener.onSceneChanged(currentScene);
                        }
                    }

                    @Override
                    public void onClose() {
                        PanelListener.super.onClose();
                        // 继续向外层传递事件
                        if (panelListener != null) {
                            panelListener.onClose();
                        }
                    }
                });
                if (sceneData != null && !CollectionUtils.isCollectionEmpty(sceneData.getParams())) {
                    // 首次显示时,显示默认Scene对应的Param
                    mTvWriteSubTwo.setText(sceneData.getParam_title());
                    mTvWriteSubTwo.setVisibility(View.VISIBLE);
                    paramAdapter.setSceneData(sceneData);
                    mRvRequest.setVisibility(View.VISIBLE);
                } else {
                    // 否则不显示第二行
                    mTvWriteSubTwo.setVisibility(View.GONE);
                }
            }
        } else if (TextUtils.equals(bottomData.getFunction(), "translate")) {
            // One-element arrays let the lambdas and popup callbacks below share and update these
            // values after this method returns. The flag turns true once the user picks a target,
            // ctvlHolder holds the last source label and extraHolder the last target label; both
            // labels are sent with each click event.
            boolean[] userSelectedTargetLang = {false};
            // 初始化点击埋点需要使用的ctvl、extra，用于存储语言选择
            final String[] ctvlHolder = {""}; // 用于存储ctvl参数值
            final String[] extraHolder = {""}; // 用于存储extra参数值
            LinearLayout rootView = view.findViewById(R.id.ll_aitranste);
            rootView.setVisibility(View.VISIBLE);
            ImageView mIvTranslateClose = view.findViewById(R.id.iv_transte_close);
            TextView mTvTranslateTitle = view.findViewById(R.id.tv_transte_title);
            ImageView mIvTranslateIcon = view.findViewById(R.id.iv_transte_icon);
            mTvTranslateTitle.setText(bottomData.getDescription());
            Glide.with(activity).load(bottomData.getIcon_light()).placeholder(R.drawable.shape_news_bg).error(R.drawable.shape_news_bg).into(mIvTranslateIcon);
            mIvTranslateClose.setOnClickListener(v -> closeTranslatePanel(rootView, panelListener, v));
            TextView mSourceTextView = view.findViewById(R.id.tv_source_text);
            TextView mTargetTextView = view.findViewById(R.id.tv_target_text);
            LinearLayout mSourceLayout = view.findViewById(R.id.ll_source);
            LinearLayout mTargetLayout = view.findViewById(R.id.ll_target);
            ImageView mSourceArrow = view.findViewById(R.id.iv_source);
            ImageView mTargetArrow = view.findViewById(R.id.iv_target);
            if (!CollectionUtils.isCollectionEmpty(bottomData.getScenes())) {
                HomeBottomData.SceneData sceneData = bottomData.getScenes().get(0);
                if (sceneData != null && !CollectionUtils.isCollectionEmpty(sceneData.getParams())) {
                    // 持续探测输入框内容的中英文类型,从而改变目标语言类型
                    if (editText != null) {
                        // Each edit re-runs the automatic swap with the current value of
                        // userSelectedTargetLang[0], so swapping stops once the user has chosen a
                        // target.
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                onSourceTextChanged(s.toString(), mSourceTextView, mTargetTextView, h, panelListener, sceneData, userSelectedTargetLang[0]);
                            }
                        });
                    }

                    List<HomeBottomData.SceneData.ParamsBean> params = sceneData.getParams();
                    // The source param must sit at index 0 and the target at index 1. With fewer
                    // params, no row is filled and no onSceneChanged fires.
                    if (params.size() >= 2) {
                        // 第1个Param默认是源语言
                        HomeBottomData.SceneData.ParamsBean paramsBean = params.get(0);
                        if (paramsBean != null && !CollectionUtils.isCollectionEmpty(paramsBean.getOptions())) {
                            // 显示默认语言：源语言
                            mSourceTextView.setText(paramsBean.getTitle() + paramsBean.getOptions().get(0).getLabel());
                            // The row shows the title plus the first option's label, while h
                            // receives the param's default option, so the two values come from
                            // different fields.
                            h.put(paramsBean.getKey(), paramsBean.getDefault_option());
                            mSourceLayout.setOnClickListener(v -> showOptionPopupSimple(mSourceArrow, mSourceLayout, activity, h, paramsBean, ctvlHolder, extraHolder, mSourceTextView, panelListener, sceneData, v));
                        }
                        // 第2个别Param默认是目标语言
                        HomeBottomData.SceneData.ParamsBean targetParamsBean = params.get(1);
                        if (targetParamsBean != null && !CollectionUtils.isCollectionEmpty(targetParamsBean.getOptions())) {
                            // 显示默认语言：目标语言
                            mTargetTextView.setText(targetParamsBean.getTitle() + targetParamsBean.getOptions().get(0).getLabel());
                            h.put(targetParamsBean.getKey(), targetParamsBean.getDefault_option());
                            if (editText != null) {
                                // Runs the automatic swap once for any text already in the input,
                                // after the target default is in h, so it can replace that default
                                // right away.
                                updateTargetLanguage(editText.getText().toString(), mSourceTextView, mTargetTextView, h, panelListener, sceneData, userSelectedTargetLang[0]);
                            }
                            mTargetLayout.setOnClickListener(v -> showOptionPopupWithFlag(mTargetArrow, mTargetLayout, activity, h, targetParamsBean, userSelectedTargetLang, extraHolder, ctvlHolder, mTargetTextView, panelListener, sceneData, v));
                        }
                        // Fires once after setup, so the outer listener sees the scene with its
                        // default languages already in h.
                        if (panelListener != null) {
                            panelListener.onSceneChanged(sceneData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the list of paramsBean's options, shows it as a popup above anchor and reports it
     * through onPopupShown. The listener passed in receives the selection and the close event.
     */
    public static void showLanguagePopup(Activity activity, View anchor, HashMap h, HomeBottomData.SceneData.ParamsBean paramsBean, PanelListener panelListener) {
        if (activity == null) return;
        PopupWindow mStyleMorePopWindow = new PopupWindow(activity);
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.more_requesttype_layout, null);
        mStyleMorePopWindow.setContentView(contentView);
        // 样式
        RecyclerView styleRecyclerView = contentView.findViewById(R.id.rv_option_list);
        styleRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        OptionAdapter optionAdapters = new OptionAdapter(activity, h);
        optionAdapters.setListener(new PanelListener() {
            @Override
            public void onOptionSelected(HomeBottomData.SceneData.ParamsBean.OptionsBean option) {
                panelListener.onOptionSelected(option);
                // Dismissing here also triggers the dismiss listener set below, so a pick produces
                // onOptionSelected followed by onClose.
                mStyleMorePopWindow.dismiss();
            }
        });
        styleRecyclerView.setAdapter(optionAdapters);
        optionAdapters.setParams(paramsBean);

        // 设置背景和透明度
        mStyleMorePopWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        mStyleMorePopWindow.setElevation(50);
        // Lets a touch outside the popup dismiss it, which also leads to onClose.
        mStyleMorePopWindow.setOutsideTouchable(true);
        // 测量view以获取正确的宽度和高度
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorX = location[0];
        int anchorY = location[1];
        // Centers the popup horizontally on anchor, then shifts it right by 30dp. For example, an
        // anchor at x=100 that is 200 px wide, a popup 300 px wide and 30dp converting to 90 px
        // give 100 + 100 - 150 + 90 = 140.
        int xPos = (anchorX + anchor.getWidth() / 2) - (popupWidth / 2) + ScreenUtils.dpToPx(activity,30);
        // Places the popup's bottom edge 10 px above the top of the anchor.
        int yPos = anchorY - popupHeight -10;
        mStyleMorePopWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        // Every dismissal reports onClose to the callback, which turns the arrow back down and
        // re-enables the row.
        mStyleMorePopWindow.setOnDismissListener(() -> {
            notifyClose(panelListener);
        });
        if (panelListener != null) {
            panelListener.onPopupShown(mStyleMorePopWindow);
        }
    }

    /**
     * Callback for panel events. All four methods have empty defaults, so an implementer overrides
     * only the events it handles.
     */
    public interface PanelListener {
        default void onPopupShown(PopupWindow popupWindow) {
        }

        default void onOptionSelected(HomeBottomData.SceneData.ParamsBean.OptionsBean option) {
        }

        default void onSceneChanged(HomeBottomData.SceneData currentScene) {
        }

        default void onClose() {
        }
    }
}
