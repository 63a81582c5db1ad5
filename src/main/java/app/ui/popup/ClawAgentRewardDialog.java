/*
 * Shows a centred reward card with the score prefixed by a plus sign, and shows a success toast
 * when the card closes. showSafely is the guarded entry point: it skips an unavailable activity or
 * a non-positive score, and it logs, rather than throws, any failure from show(). onCreate sets up
 * a transparent wrap-content window, opts the card views out of force-dark, and styles the three
 * text views. Every dismissal, whether from the action button or an outside tap, reaches
 * onDismissed, and rewardClaimed limits the toast to once per instance.
 */
package app.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.torrator.qingyan.R;

import app.util3.ToastUtils;

import app.logging.Logger;

public class ClawAgentRewardDialog extends Dialog {
    private final long score;
    /**
     * Set the first time the success toast is shown, so a second dismiss callback on the same
     * instance shows nothing.
     */
    private boolean rewardClaimed;

    public ClawAgentRewardDialog(Activity activity, long score) {
        super(activity, R.style.ClawAgentRewardDialogStyle);
        this.score = score;
    }


    public static void showSafely(Activity activity, long score) {
        // A finishing or destroyed activity is rejected before a Dialog is built on it; the reason
        // is logged.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.info("ClawAgentRewardDialog", "show skipped: activity unavailable");
            return;
        }
        // Scores of zero or below never show the card, so the text is always "+" followed by a
        // positive number.
        if (score <= 0) {
            Logger.info("ClawAgentRewardDialog", "show skipped: score=" + score);
            return;
        }
        try {
            // Any exception from constructing or showing the dialog is logged here and not passed
            // to the caller.
            new ClawAgentRewardDialog(activity, score).show();
        } catch (Exception e) {
            Logger.error("ClawAgentRewardDialog", "show failed", e);
        }
    }

    /**
     * On API 28 and above the numeric weight is used directly; below that it falls back to bold
     * for 600 or more, so 500 renders normal while 600 and 700 render bold.
     */
    private void applyTypeface(TextView textView, int weight) {
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setTypeface(Typeface.create(textView.getTypeface(), weight, false));
        } else {
            textView.setTypeface(textView.getTypeface(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, which rounds to the nearest pixel; for example, 30 dp at
        // density 2.75 gives 82.5 + 0.5 = 83 px.
        return (int) (dp * density + 0.5f);
    }

    private void showClaimSuccess() {
        if (rewardClaimed) {
            return;
        }
        rewardClaimed = true;
        ToastUtils.showToastOnMain(getContext(), "领取成功");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_claw_agent_reward);
        setCanceledOnTouchOutside(true);
        // Registered here so the claim toast follows every way the dialog can close, not only the
        // action button.
        setOnDismissListener(this::onDismissed);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Wrap-content lets the card layout set the size, and the transparent background and
            // zero padding leave only the card visible.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        View fl_reward_card = findViewById(R.id.fl_reward_card);
        if (fl_reward_card != null) {
            // Clips children to the card's outline so the contents follow the card's shape.
            fl_reward_card.setClipToOutline(true);
            // setForceDarkAllowed exists only from API 29, so these opt-outs are skipped on older
            // systems.
            if (Build.VERSION.SDK_INT >= 29) {
                fl_reward_card.setForceDarkAllowed(false);
            }
        }
        View bg = findViewById(R.id.iv_reward_bg);
        View btn = findViewById(R.id.tv_reward_action);
        if (Build.VERSION.SDK_INT >= 29) {
            if (bg != null) {
                bg.setForceDarkAllowed(false);
            }
            if (btn != null) {
                btn.setForceDarkAllowed(false);
            }
        }

        // These three lookups are not null-checked, so the layout must contain these ids.
        TextView title = findViewById(R.id.tv_reward_title);
        title.setTextColor(Color.parseColor("#1A2029"));
        TextViewCompat.setLineHeight(title, dpToPx(30));
        applyTypeface(title, 600);

        TextView scoreText = findViewById(R.id.tv_reward_score);
        scoreText.setTextColor(Color.parseColor("#1A2029"));
        // A score of 120, for example, shows as "+120".
        scoreText.setText("+" + score);
        TextViewCompat.setLineHeight(scoreText, dpToPx(60));
        applyTypeface(scoreText, 700);

        TextView action = findViewById(R.id.tv_reward_action);
        action.setTextColor(Color.WHITE);
        TextViewCompat.setLineHeight(action, dpToPx(27));
        applyTypeface(action, 500);
        action.setOnClickListener(this::onActionClicked);
    }

    /**
     * Only dismisses; the toast comes from the dismiss listener, so a tap and an outside-touch
     * cancel behave the same.
     */
    private void onActionClicked(View v) {
        dismiss();

    }

    private void onDismissed(DialogInterface dialog) {
        showClaimSuccess();
    }
}
