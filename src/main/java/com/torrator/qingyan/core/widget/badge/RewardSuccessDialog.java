package com.torrator.qingyan.core.widget.badge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.core.widget.R;

/**
 * "Reward paid" dialog, shown once the Alipay reward order (tradeOrderNumber, kept while the user is
 * in Alipay) reports paid; the close button dismisses it.
 */
public class RewardSuccessDialog extends DialogFragment {

  public static String tradeOrderNumber = "";

  public static RewardSuccessDialog newInstance() {
    return new RewardSuccessDialog();
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_reward_success, container, false);
    view.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
    return view;
  }
}
