/*
 * Lets the user edit news interest subscriptions in a bottom sheet with two TagGroups:
 * selectedTagGroup holds the current picks and tagGroup holds the candidates, both filled from a
 * NewsTags parcelable in the launching intent. Selecting a candidate adds it to the picks, and
 * removing a pick returns it to the candidates. Custom tags come back from NewsTagNewActivity as a
 * sticky TagEvent, delivered after onResume registers with EventBus again. The done button posts
 * the valid picks to AMServer.updateTag and, on success, finishes with an extra telling the caller
 * whether the list sent was empty; every other exit finishes with RESULT_OK and no extra.
 */
package com.torrator.qingyan.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.util.ScreenUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.news.Tag;
import com.torrator.qingyan.core.widget.tag.TagGroup;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util3.Analytics;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

import events.TagEvent;

import app.logging.Logger;

/**
 * 资讯兴趣编辑页。
 */
public class NewsTagListActivity extends BaseActivity {

    public View placeholderView;

    public ImageView closeButton;

    /**
     * Read from the "param_news_tags" intent extra in loadTags; it is the source of both tag
     * lists.
     */
    public NewsTags newsTags;

    /**
     * Candidate tags; selecting one here moves it into selectedTagGroup, whose list is what the
     * done button submits.
     */
    public TagGroup tagGroup;
    public TagGroup selectedTagGroup;

    public TextView doneButton;

    /**
     * Overridden so every exit path (back, placeholder, close button, successful submit) plays the
     * slide-down transition; overridePendingTransition has to run right after super.finish() to
     * replace the default animation.
     */
    @Override
    public void finish() {
        super.finish();
        // 关闭动画：向下滑出
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.setTransparentStatusBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_tag_list);
        // initView ends by calling loadTags, so the intent extra and the content view must be in
        // place before this line.
        initView();

        // Back finishes with RESULT_OK but no "key_action_update_news_tags" extra, the same result
        // as the placeholder and close button, so the caller can tell these exits from a submit
        // only by that extra.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Counterpart of the EventBus call in onResume. Keep the two paired so each resume is matched
        // by one pause.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here rather than in onCreate means the sticky TagEvent posted by
        // NewsTagNewActivity while this page was paused arrives as soon as the user returns,
        // because EventBus hands the latest sticky event to a subscriber when it registers.
        EventBus.getDefault().register(this);
    }

    public final void initView() {
        placeholderView = findViewById(R.id.view_placeholder);
        placeholderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("interest", "interest_close");
                setResult(RESULT_OK);
                finish();
            }
        });

        selectedTagGroup = findViewById(R.id.tag_group_selected);
        // The add slot in the picks group opens the custom tag page; the new tag comes back
        // through onNewsTagEvent.
        selectedTagGroup.setOnTagAddListener(new TagGroup.OnTagAddListener() {
            @Override
            public void onTagAdd() {
                Analytics.getInstance().sendClick("interest", "interest_custom");
                openNewTagPage();
            }
        });
        // A removed pick is unselected and handed back to tagGroup so it shows again as a
        // candidate; user-type tags are switched to type -2, the same type onNewsTagEvent gives
        // the custom tags it adds to the candidates.
        selectedTagGroup.setOnTagRemoveListener(new TagGroup.OnTagRemoveListener() {
            @Override
            public void onTagRemove(Tag removedTag) {
                Map<String, String> params = new HashMap<>();
                params.put("extra", removedTag.getName());
                params.put("ct", "interest_delete");
                Analytics.getInstance().sendClickWithParams("interest", params);

                removedTag.setSelected(false);
                if (removedTag.isUserType()) {
                    removedTag.setType(-2);
                }
                tagGroup.restoreTag(removedTag);
            }
        });
        // TagGroup decides when the limit is hit; this listener only reports it with a page view
        // and a toast, and ignores plain count changes.
        selectedTagGroup.setOnTagSelectedCountBoundaryListener(new TagGroup.OnTagSelectedCountBoundaryListener() {
            @Override
            public void onSelectedCountChanged(boolean overBoundary) {
            }

            @Override
            public void onSelectedCountLimitReached() {
                Analytics.getInstance().sendPageView("interest", "interest_toast");
                ToastUtils.showToastOnMain(NewsTagListActivity.this, "最多添加10个订阅");
            }
        });

        tagGroup = findViewById(R.id.tag_group);
        // Selecting a candidate marks that Tag selected and passes the same instance to
        // selectedTagGroup; deselecting it asks selectedTagGroup to drop it.
        tagGroup.setOnTagSelectListener(new TagGroup.OnTagSelectListener() {
            @Override
            public void onTagSelect(Tag addedTag) {
                Map<String, String> params = new HashMap<>();
                params.put("extra", addedTag.getName());
                params.put("ct", "interest_click");
                Analytics.getInstance().sendClickWithParams("interest", params);

                addedTag.setSelected(true);
                selectedTagGroup.addTag(addedTag);
            }

            @Override
            public void onTagDeselect(Tag removedTag) {
                Map<String, String> params = new HashMap<>();
                params.put("extra", removedTag.getName());
                params.put("ct", "interest_delete");
                Analytics.getInstance().sendClickWithParams("interest", params);

                removedTag.setSelected(false);
                selectedTagGroup.deselectTag(removedTag);
            }
        });
        tagGroup.setOnTagSelectedCountBoundaryListener(new TagGroup.OnTagSelectedCountBoundaryListener() {
            @Override
            public void onSelectedCountChanged(boolean overBoundary) {
            }

            @Override
            public void onSelectedCountLimitReached() {
                Analytics.getInstance().sendPageView("interest", "interest_toast");
                ToastUtils.showToastOnMain(NewsTagListActivity.this, "最多添加10个订阅");
            }
        });

        doneButton = findViewById(R.id.tv_tag_selected);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("interest", "interest_done");

                // Builds {"tag_list":[{"name":…,"tag_type":…},…]} from the picks and skips tags
                // whose isValid() is false; with three picks, one of them invalid, tag_list holds
                // two entries.
                JSONObject requestParam = new JSONObject();
                JSONArray tagArray = new JSONArray();
                try {
                    List<Tag> tags = selectedTagGroup.getSelectedTagList();
                    for (Tag tag : tags) {
                        JSONObject tagObject = new JSONObject();
                        if (tag.isValid()) {
                            tagObject.put("name", tag.getName());
                            tagObject.put("tag_type", tag.getType());
                            tagArray.put(tagObject);
                        }
                    }
                    requestParam.put("tag_list", tagArray);
                    Logger.i("NewsTagListFragment selected news tags: " + requestParam);
                } catch (JSONException e) {
                    Logger.e("NewsTagListFragment failed to update user news tags.");
                }

                // On success the extra reflects the number of tags actually sent, not the number
                // picked: if every pick was invalid, tagArray is empty and the caller gets the
                // empty action. On failure the page stays open so the user can tap done again.
                AMServer.updateTag(requestParam, new AMRetrofitCallback() {
                    @Override
                    public void success(Object result) {
                        Intent intent = new Intent();
                        if (tagArray.length() == 0) {
                            intent.putExtra("key_action_update_news_tags", "action_update_news_tags_empty");
                            setResult(RESULT_OK, intent);
                        } else {
                            intent.putExtra("key_action_update_news_tags", "action_update_news_tags_valid");
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }

                    @Override
                    public void failed(int code, String errorMsg) {
                        ToastUtils.showToastOnMain(NewsTagListActivity.this, "提交失败，请重试");
                    }
                });
            }
        });

        // 根据屏幕高度设置弹窗高度，留出顶部空间
        int screenHeight = ScreenUtils.getScreenHeight(this);
        // For a screen height of 2400 px the sheet is set to (int)(2400 × 0.85) = 2040 px.
        int maxHeight = (int) (screenHeight * 0.85F); // 最大占屏幕85%，顶部留15%
        View rootLayout = findViewById(R.id.layout_news_tags_root);
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.height = maxHeight;
        rootLayout.setLayoutParams(params);

        loadTags();
    }

    /**
     * Expects the caller to have put a NewsTags under "param_news_tags"; the user's tags fill the
     * picks group and the rest fill the candidates. Runs at the end of initView, after both groups
     * and their listeners exist.
     */
    public final void loadTags() {
        newsTags = getIntent().getParcelableExtra("param_news_tags");

        List<Tag> selectedTags = newsTags.upgradedUserTagList();
        selectedTagGroup.setTags(selectedTags);

        List<Tag> otherTags = newsTags.upgradeTagList();
        tagGroup.setTags(otherTags);
    }

    /**
     * Started without asking for a result; the created tag returns through the sticky TagEvent
     * handled in onNewsTagEvent.
     */
    public final void openNewTagPage() {
        Intent intent = new Intent(NewsTagListActivity.this, NewsTagNewActivity.class);
        startActivity(intent);

        // 打开动画：从底部滑入
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    /**
     * Sticky, so an event posted while this activity was unregistered is still delivered when
     * onResume registers. For "action_create_new_tag" the name is added to the picks as a type-2
     * tag; then, if tagGroup's selected list already has a tag with that name, that tag is
     * selected again there, otherwise a type -2 tag with that name is added to the candidates.
     */
    @Subscribe(sticky = true)
    public void onNewsTagEvent(TagEvent event) {
        String action = event.getAction();
        if (TextUtils.equals(action, "action_create_new_tag")) {
            String tagName = event.getValue();

            Tag tag = new Tag(tagName, 2, true);
            selectedTagGroup.addTag(tag);

            boolean find = false;
            List<Tag> selectedTags = tagGroup.getSelectedTagList();
            for (Tag selectedTag : selectedTags) {
                if (TextUtils.equals(selectedTag.getName(), tagName)) {
                    find = true;
                    selectedTag.setSelected(true);
                    tagGroup.selectTag(selectedTag);
                    break;
                }
            }

            if (!find) {
                Tag newTag = new Tag(tagName, -2, true);
                tagGroup.addTag(newTag);
            }

            // Removing the sticky event stops it from being delivered again at the next onResume
            // registration; events with other actions are not removed here.
            EventBus.getDefault().removeStickyEvent(TagEvent.class);
        }
    }
}
