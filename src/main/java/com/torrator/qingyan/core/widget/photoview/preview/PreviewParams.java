package com.torrator.qingyan.core.widget.photoview.preview;

import android.graphics.drawable.Drawable;

import androidx.viewpager.widget.ViewPager;

import com.torrator.qingyan.bean.bigimage.BigImageCommonData;

import java.util.ArrayList;
import java.util.List;

import preview.PreviewActionListener;

/**
 * What the image viewer (PreviewDialogFragment) shows and offers: the image URLs and the one to
 * start at, how each is loaded, the buttons (functionConfig), the chat message the images came
 * from, and the indicator / loading look. ImagePreviewBuilder fills it.
 */
public class PreviewParams {
    public List<String> urls = new ArrayList<>();
    /** Per image: the id analytics report it under (the model that made it). */
    public List<String> ids = new ArrayList<>();
    /** Per image: the prompt "recreate" sends again. */
    public List<String> prompts = new ArrayList<>();
    public String prompt = "";
    public String realPrompt = "";
    public int position;
    public ImageLoader imageLoader;
    public PreviewActionListener actionListener;
    public PreviewActionConfig functionConfig = new PreviewActionConfig(false, false, false, false, false, false, false);
    public BigImageCommonData message = new BigImageCommonData("", "", "");
    /** 0 dots (up to maxDotCount images), 1 "n/total" text, 2 none. */
    public int indicatorType;
    public int maxDotCount = 9;
    public int selectedDotColor = -1;
    public int unselectedDotColor = -5592406;
    /** Loading indicator: shown after delayMillis without an image (0 at once, below 0 never). */
    public long delayMillis;
    public Drawable placeholder;
    public Integer tintColor;
    /** null: keep the screen's own fullscreen mode. */
    public Boolean fullscreen;
    public boolean applyUiOnOpenStart;
    public boolean applyUiOnExitStart;
    public ViewPager.OnPageChangeListener pageChangeListener;
    public boolean loadMoreEnabled;
    public LoadMoreListener loadMoreListener;

    /** Asked for more images when the last one is reached (with the count shown so far). */
    public interface LoadMoreListener {
        void onLoadMore(int position);
    }

    public void copyFrom(PreviewParams other) {
        urls = other.urls;
        ids = other.ids;
        prompts = other.prompts;
        prompt = other.prompt;
        realPrompt = other.realPrompt;
        position = other.position;
        imageLoader = other.imageLoader;
        actionListener = other.actionListener;
        functionConfig = other.functionConfig;
        message = other.message;
        indicatorType = other.indicatorType;
        maxDotCount = other.maxDotCount;
        selectedDotColor = other.selectedDotColor;
        unselectedDotColor = other.unselectedDotColor;
        delayMillis = other.delayMillis;
        placeholder = other.placeholder;
        tintColor = other.tintColor;
        fullscreen = other.fullscreen;
        applyUiOnOpenStart = other.applyUiOnOpenStart;
        applyUiOnExitStart = other.applyUiOnExitStart;
        pageChangeListener = other.pageChangeListener;
        loadMoreEnabled = other.loadMoreEnabled;
        loadMoreListener = other.loadMoreListener;
    }

    public void reset() {
        copyFrom(new PreviewParams());
    }
}
