/*
 * Abstract base for a screen that lists timbre items in a vertical RecyclerView, showing an empty
 * view when the list is null or empty. Subclasses supply getTimbreList. It runs from onCreateView
 * and again in each onResume, unless the host TimbreSettingsActivity reports cloning. Taps and
 * selection changes are published to a TimbreStateViewModel scoped to the activity, so fragments
 * in the same activity share it. mTimbreInfoFrom, taken from arguments or saved state, switches
 * the selection mode. When it is present, a selection only updates that object and the shared
 * state. When it is absent, changeTimbreUsing asks the server and stores the choice in AppConfig.
 * setAdding and resetAdding push and pop a placeholder row at the top.
 */
package com.torrator.qingyan.setting.timbre;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bridge.TtsVoiceBridge;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreInfoFrom;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.network.datasource.TimbreDataSource;

import java.util.ArrayList;
import java.util.List;

import app.util3.CollectionUtils;
import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.AppContext;

import adapter.TimbreAdapter;

import app.logging.Logger;

public abstract class TimbreFragment extends Fragment {
  private static final String TAG = "TimbreFragment";

  /**
   * Not assigned anywhere in this class; it is left for subclasses.
   */
  protected TimbreItem mCurrentTimbreItem;

  private View mRootView;

  private RecyclerView mRecyclerView;

  /**
   * Set to true by setAdding; subclasses read it.
   */
  protected boolean mIsAdding = false;

  private TimbreAdapter mAdapter;

  /**
   * The list last passed to updateList, possibly null before the first load.
   */
  protected List<TimbreItem> mTimbreItemList;

  protected TimbreDataSource mTimbreDataSource;

  protected TimbreInfoFrom mTimbreInfoFrom;

  private View mEmptyView;

  protected TimbreStateViewModel mTimbreStateViewModel;

  /**
   * No-op hook that subclasses override to play an item.
   */
  public void play(TimbreItem timbreItem) {}

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    parseArgument();
    // Scoping to the activity gives every fragment of the host the same view model instance.
    mTimbreStateViewModel = new ViewModelProvider(getActivity()).get(TimbreStateViewModel.class);
    // Saved state replaces the argument value, keeping the id and type written by
    // setupTimbreInfoFromConsumeStatus across recreation.
    if (savedInstanceState != null) {
      mTimbreInfoFrom = savedInstanceState.getParcelable("param_timbre_info_from");
    }
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_timbre_settings, container, false);
    getTimbreDataSourceInstance();
    initView();
    getTimbreList();
    return mRootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    Logger.info(TAG, "onPause called. name:" + getClass().getName());
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.info(TAG, "onResume called. name:" + getClass().getName());
    // The cast requires the host to be TimbreSettingsActivity. Reloading is skipped while cloning
    // is in progress.
    if (!((TimbreSettingsActivity) getActivity()).isIsCloning()) {
      getTimbreList();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("param_timbre_info_from", mTimbreInfoFrom);
  }

  public abstract void getTimbreList();

  private void getTimbreDataSourceInstance() {
    mTimbreDataSource = OnlineTimbreDataSource.INSTANCE;
  }

  private void initView() {
    mEmptyView = mRootView.findViewById(R.id.layout_empty);
    mRecyclerView = mRootView.findViewById(R.id.rv_timbre);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView.setLayoutManager(linearLayoutManager);
    // Each row gets a 40 dp bottom offset through BottomOffsetDecoration.
    int offset = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 40.0F);
    BottomOffsetDecoration itemDecoration = new BottomOffsetDecoration(offset);
    mRecyclerView.addItemDecoration(itemDecoration);
    mAdapter = new TimbreAdapter();
    mRecyclerView.setAdapter(mAdapter);
    mAdapter.setOnItemClickListener(new TimbreAdapter.ItemListener() {
      @Override
      public void onItemClick(TimbreItem timbreItem) {
        onItemClickInner(timbreItem);
      }

      @Override
      public void onMoreClick(TimbreItem timbreItem, View anchorView) {
        onMoreClickInner(timbreItem, anchorView);
      }
    });
  }

  private void parseArgument() {
    Bundle arguments = getArguments();
    if (arguments == null) {
      return;
    }
    mTimbreInfoFrom = arguments.getParcelable("param_timbre_info_from");
  }

  private void updateList(List<TimbreItem> timbreItemList) {
    mTimbreItemList = timbreItemList;
    // For a null or empty list the adapter is not updated, so it keeps its old rows while hidden.
    if (CollectionUtils.isCollectionEmpty(mTimbreItemList)) {
      mEmptyView.setVisibility(View.VISIBLE);
      mRecyclerView.setVisibility(View.GONE);
    } else {
      mEmptyView.setVisibility(View.GONE);
      mRecyclerView.setVisibility(View.VISIBLE);
      mAdapter.updateList(mTimbreItemList);
    }
  }

  public void setupTimbreInfoFromConsumeStatus(TimbreItem timbreItem) {
    if (mTimbreInfoFrom != null) {
      // The tapped item's id and type are copied into the shared TimbreInfoFrom before the clone
      // is published.
      mTimbreInfoFrom.setModelVoiceId(timbreItem.getModel_voice_id());
      mTimbreInfoFrom.setType(timbreItem.getType());
    }
  }

  public void changeTimbreUsing(TimbreItem changeTimbreItem) {
    // In this mode no request is made; the item is only pushed to the shared state.
    if (mTimbreInfoFrom != null) {
      mTimbreStateViewModel.setTimbreItemStateValue(changeTimbreItem);
    } else {
      if (changeTimbreItem == null) {
        return;
      }
      // An already selected item needs no request.
      if (changeTimbreItem.isSelected()) {
        return;
      }
      mTimbreDataSource.changeTimbreUsing(changeTimbreItem, new AMRetrofitCallback<Object>() {
        @Override
        public void success(Object o) {
          // The status changes only after the server confirms. The item is then stored in
          // AppConfig, the voice bridge is notified, and the shared state is updated.
          changeTimbreItem.setStatus("using");
          AppConfig.getInstance().setTimbreItem(changeTimbreItem);
          TtsVoiceBridge.notifyVoiceIdChanged();
          mTimbreStateViewModel.setTimbreItemStateValue(changeTimbreItem);
        }

        @Override
        public void failed(int code, String type) {
          Logger.d(TAG, "failed to changeTimbreUsing, errorCode:" + code + ", errorMsg:" + type);
          ToastUtils.showToastAsync("选中音色失败");
        }
      });
    }
  }

  public void onItemClickInner(TimbreItem timbreItem) {
    setupTimbreInfoFromConsumeStatus(timbreItem);
    // A clone is marked "using", so the adapter's own item keeps its status.
    TimbreItem tabChangedTimbreItem = timbreItem.clone();
    tabChangedTimbreItem.setStatus("using");
    mTimbreStateViewModel.setTimbreItemStateValue(tabChangedTimbreItem);
  }

  public void onMoreClickInner(TimbreItem timbreItem, View anchorView) {}

  public void updateView(
      List<TimbreItem> timbreItemList, TimbreItem updateTimbreItem, boolean usingOnly) {
    // The data source builds the list to show from the usingOnly flag, the changed item and the
    // current list.
    List<TimbreItem> updateList =
        mTimbreDataSource.updateTimbreListWhenBySelect(usingOnly, updateTimbreItem, timbreItemList);
    updateList(updateList);
  }

  public void setAdding() {
    mIsAdding = true;
    // Placeholder row whose fields hold literal names; its title is the in-progress text 合成中...,
    // and it is not selected.
    TimbreItem addingTimbreItem = new TimbreItem(
        "user_id",
        "model_voice_id",
        "voice_text",
        "user_input_voice_url",
        "audio_url",
        "合成中...",
        "not_using",
        false,
        "voice_tts_name",
        "voice_tts_type",
        "type",
        false,
        "qingyan");
    // An empty list is also replaced, so add(0, …) always works on a new mutable ArrayList.
    if (CollectionUtils.isCollectionEmpty(mTimbreItemList)) {
      mTimbreItemList = new ArrayList<>();
    }
    mTimbreItemList.add(0, addingTimbreItem);
    updateList(mTimbreItemList);
    // Posting defers the scroll until after the adapter change is laid out, so position 0 is
    // visible.
    mRecyclerView.post(new Runnable() {
      @Override
      public void run() {
        getRecyclerView(TimbreFragment.this).scrollToPosition(0);
      }
    });
  }

  public void resetAdding() {
    // Expects setAdding to have run, so that index 0 is the placeholder row.
    mTimbreItemList.remove(0);
    updateList(mTimbreItemList);
  }

  /**
   * Returns an empty string when there is no TimbreInfoFrom; otherwise it returns its model voice
   * id.
   */
  public String getAgentModelVoiceId() {
    String agentVoiceId = "";
    if (mTimbreInfoFrom != null) {
      agentVoiceId = mTimbreInfoFrom.getModelVoiceId();
    }
    return agentVoiceId;
  }

  /**
   * Static accessor used by the posted Runnable in setAdding.
   */
  public static RecyclerView getRecyclerView(TimbreFragment timbreFragment) {
    return timbreFragment.mRecyclerView;
  }
}
