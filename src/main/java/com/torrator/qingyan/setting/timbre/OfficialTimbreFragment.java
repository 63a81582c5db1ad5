/*
 * Shows the official timbre list and plays a sample of an item when it is tapped, building on the
 * list state and data source kept by TimbreFragment. getTimbreList fetches the list through
 * mTimbreDataSource, stores it in mTimbreItemList and redraws through updateView. A SoundPlayer is
 * created in onCreate, stopped in onPause and released in onDestroy; when playback completes, the
 * list is redrawn with no item passed. A tap redraws the list around the tapped item, plays its
 * audio and passes a clone to changeTimbreUsing. downgradeMarker selects the default entry when no
 * item in the list is in use.
 */
package com.torrator.qingyan.setting.timbre;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.audio.AndroidSoundPlayer;
import app.audio.PlaybackListener;
import app.audio.SoundPlayer;

import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.tts.TimbreList;
import com.torrator.qingyan.network.AMRetrofitCallback;

import app.logging.Logger;

public class OfficialTimbreFragment extends TimbreFragment {
    private static final String TAG = "OfficialTimbreFragment";

    private SoundPlayer mMediaPlayerManager;

    /**
     * Does nothing while findUsingItem finds an item in the list. Otherwise it lets
     * updateTimbreListBySelectDefault pick one, looks up the in-use item again and hands it to the
     * info setup and the state view model.
     */
    public void downgradeMarker() {
        TimbreItem usingItem = mTimbreDataSource.findUsingItem(mTimbreItemList);
        if (usingItem == null) {
            mTimbreItemList = mTimbreDataSource.updateTimbreListBySelectDefault(mTimbreItemList);
            usingItem = mTimbreDataSource.findUsingItem(mTimbreItemList);
            setupTimbreInfoFromConsumeStatus(usingItem);
            mTimbreStateViewModel.setTimbreItemStateValue(usingItem);
            // The "not_using" status is set on the clone rather than on usingItem, and only the
            // clone goes to changeTimbreUsing.
            TimbreItem consumerItem = usingItem.clone();
            consumerItem.setStatus("not_using");
            updateView(mTimbreItemList, null, false);
            changeTimbreUsing(consumerItem);
        }

    }

    @Override
    public void getTimbreList() {
        mTimbreDataSource.getOfficialTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override
            public void success(TimbreList data) {
                // A null response leaves the previous mTimbreItemList and view as they were.
                if (data == null) {
                    return;
                }
                mTimbreItemList = data.getList();
                // When mTimbreInfoFrom is set, the fetched list is passed through
                // updateTimbreListWhenFromOut before it is shown. Otherwise the response is shown
                // as received.
                if (mTimbreInfoFrom != null) {
                    mTimbreItemList = mTimbreDataSource.updateTimbreListWhenFromOut(mTimbreInfoFrom, mTimbreItemList);
                }
                updateView(mTimbreItemList, null, false);
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                // A failure is only logged; the list and view keep their previous content.
                Logger.error(TAG, "failed to getOfficialTTSList, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One player per fragment instance; onPause, onDestroy and play all return early if it is
        // null.
        mMediaPlayerManager = AndroidSoundPlayer.create();
        mMediaPlayerManager.setOnCompletionListener(new PlaybackListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.info(TAG, "onCompletion called.");
                // Redraws with the same arguments as the initial display, so the view shows no
                // item as the one played.
                updateView(mTimbreItemList, null, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayerManager == null) {
            return;
        }
        mMediaPlayerManager.release();
    }

    @Override
    public void onItemClickInner(TimbreItem item) {
        super.onItemClickInner(item);
        // The clone is taken before updateView and play run, and it is what changeTimbreUsing
        // receives.
        TimbreItem consumerItem = item.clone();
        updateView(mTimbreItemList, item, true);

        play(item);
        changeTimbreUsing(consumerItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerManager == null) {
            return;
        }
        // Stopping here ends the sample when the fragment pauses; the player is kept so it can
        // play again on resume.
        mMediaPlayerManager.stop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void play(TimbreItem item) {
        super.play(item);
        // super.play runs even for a null item; only the local playback is skipped.
        if (item == null || mMediaPlayerManager == null) {
            return;
        }
        mMediaPlayerManager.play(item.getAudio_url());
    }

}
