/*
 * Shows an in-layout result panel with a title, score, optional message and the player's ranking
 * list, and highlights where the new result lands. The constructor builds the content and passes
 * the result to Poker.insertRankEntry, whose returned index drives both the highlight and the
 * scroll position. show then adds the panel to a container and records it in the static
 * currentDialog. Button taps report to RankDialogListener by view tag and remove the panel, and
 * the static dismiss helpers let other code close whichever panel is current.
 */
package com.velnovik.pokertpv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RankDialog extends LinearLayout {
    /**
     * Set only by show and cleared whenever a panel is removed, so only the latest shown panel is
     * tracked; the constructor also clears it before the new panel is shown.
     */
    public static RankDialog currentDialog;
    /**
     * Static because dismissExisting reads it without an instance; each show call sets it.
     */
    private static boolean removeOnDismiss = true;
    private Context context;
    private LinearLayout adIconBlock;
    private RankDialogListener listener;

    private LayoutInflater inflater;

    private int myRankIndex = -1; // 今回の成績のランキング内インデックス、無ければ-1

    public interface RankDialogListener {
        public void onRetry();
        public void onConfirm();
        public void onClose();
    }

    /**
     * title and msg are string resource IDs, and score and combo go to Poker.insertRankEntry, so
     * building the panel also enters the result into the ranking.
     */
    public RankDialog(Context context, int title, int score, int combo, int msg, boolean buttonsStyle, RankDialogListener listener) {
        super(context);
        this.context = context;
        currentDialog = null;
        removeOnDismiss = true;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.personal_rank, this);
        LinearLayout lnr = root.findViewById(R.id.scrl_layout);
        Button btn2_0 = root.findViewById(R.id._btn2_0);
        Button btn2_1 = root.findViewById(R.id._btn2_1);
        Button btn1_0 = root.findViewById(R.id._btn1_0);
        // ランキングリストframeアニメ
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.rank_frame);

        // Both formats render entry element 2, a millisecond timestamp, as a date and a time in
        // the default locale.
        SimpleDateFormat fmtD = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat fmtT = new SimpleDateFormat("HH:mm:ss");
        TextView title_ = root.findViewById(R.id._title);
        title_.setText(title);
        TextView score_ = root.findViewById(R.id.score);
        score_.setText(String.valueOf(score));

        if (score==0) {
            root.findViewById(R.id.score_layout).setVisibility(GONE);
        }

        TextView regMsg = root.findViewById(R.id.reg_msg);
        if (msg != 0) {
            regMsg.setText(msg);
        } else {
            regMsg.setVisibility(GONE);
        }
        // 新しい成績表をロードし、現在の順位をインデックスにセット
        ArrayList<long[]> rankList = Poker.loadRankingList(context);
        // Each list element is read below as {score, combo, timestamp}, and the returned index is
        // compared with each row position.
        myRankIndex = Poker.insertRankEntry(rankList, score, combo);
        if (rankList.size()==0) {
            ((TextView)root.findViewById(R.id.rank_title)).setText(R.string.personl_no_data);
        }
        // (^o^) スコアボードへ
        for (int i = 0; i < rankList.size(); i++) {
            LinearLayout lnr_row = (LinearLayout) inflater.inflate(R.layout.personal_rank_list_layout, null);
            // Rows 1..30 show their position; any row after the 30th shows "--" instead.
            if (i+1<=30) {
                ((TextView) lnr_row.findViewById(R.id.txt_rank)).setText(String.valueOf(i + 1));
            } else {
                ((TextView) lnr_row.findViewById(R.id.txt_rank)).setText("--");
            }
            ((TextView) lnr_row.findViewById(R.id.txt_score)).setText(String.valueOf(rankList.get(i)[0]));
            ((TextView) lnr_row.findViewById(R.id.txt_combo)).setText(String.valueOf(rankList.get(i)[1]));
            ((TextView) lnr_row.findViewById(R.id.txt_r_date)).setText(fmtD.format(rankList.get(i)[2]));
            ((TextView) lnr_row.findViewById(R.id.txt_r_time)).setText(fmtT.format(rankList.get(i)[2]));
            lnr.addView(lnr_row);
            // Only the new result's row keeps its frame and animates it; every other frame is
            // hidden, and with index -1 no row is framed.
            if (i == myRankIndex) {
                lnr_row.findViewById(R.id.list_frame).startAnimation(anim);
            } else {
                lnr_row.findViewById(R.id.list_frame).setVisibility(GONE);
            }

        }

        // Both layouts share one click listener, which dispatches on each button's tag.
        if (buttonsStyle) {
            btn1_0.setVisibility(View.GONE);
            btn2_0.setVisibility(View.VISIBLE);
            btn2_1.setVisibility(View.VISIBLE);
            btn2_1.setOnClickListener(buttonClickListener);
            btn2_0.setOnClickListener(buttonClickListener);
        } else {
            btn1_0.setVisibility(View.VISIBLE);
            btn2_0.setVisibility(View.GONE);
            btn2_1.setVisibility(View.GONE);
            btn1_0.setOnClickListener(buttonClickListener);
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is parsed as an int: 0 closes, 1 confirms and 2 retries. Any other number
            // reaches no callback but still removes the panel, and a non-numeric tag throws
            // NumberFormatException.
            int tag = Integer.parseInt(String.valueOf(view.getTag()));
            switch (tag) {
                case 0:
                    listener.onClose();
                    break;
                case 1:
                    listener.onConfirm();
                    break;
                case 2:
                    listener.onRetry();
                    break;
            }
            // Removal runs after the callback, so the listener still sees the panel attached.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(RankDialog.this);
            }
            currentDialog = null;
        }
    };

    // ダイアログの広告枠に掲載する広告を選択します
    private void chooseAdVariant() {
        // In the Japanese locale the saved adi_id picks the variant: 0 gives the default, 1 always
        // the alternate, and any other value flips a coin (0 alternate, 1 default). Other locales
        // always get the default with startId left at 0. Whenever startId is 0 the pref is then
        // set to 1, so a first Japanese call shows the default and later ones show the alternate.
        int startId = 0;
        int savedId = AppSettings.getIntPref(context, "adi_id", 0);
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            startId = savedId;
            int coin = (int) (2 * Math.random());
            if (startId == 0 || !(startId == 1 || coin == 0)) showDefaultAd();
            else showAltAd();
        } else showDefaultAd();
        if (startId == 0) {
            startId = (startId + 1) % 2;
            AppSettings.putIntPref(context, "adi_id", startId);
        }
    }

    private void showAltAd() {

    }

    private void showDefaultAd() {

    }

    /**
     * Returns false when no panel is tracked or it is no longer shown, and clears a stale
     * reference in that case. Otherwise it returns true, but removes the panel only when the last
     * show call allowed removal, so with removeOnDismiss false the panel stays on screen.
     */
    public static boolean dismissExisting(Context context) {
        if (currentDialog == null) return false;
        if (!currentDialog.isShown()) {
            currentDialog = null;
            return false;
        }
        if (removeOnDismiss) {
            if (currentDialog.getParent() != null) {
                ((ViewGroup) currentDialog.getParent()).removeView(currentDialog);
            }
            currentDialog = null;
        }
        return true;
    }

    /**
     * Removes the current panel regardless of removeOnDismiss or whether it is shown.
     */
    public static void dismiss(Context context) {
        if (currentDialog == null) return;
        if (currentDialog.getParent() != null) {
            ((ViewGroup) currentDialog.getParent()).removeView(currentDialog);
        }
        currentDialog = null;
    }

    /**
     * Call after construction; adicon_block is looked up only once the panel is in the container,
     * and it is hidden when showAd is false.
     */
    void show(ViewGroup container, boolean showAd, boolean removeOnDismiss) {
        currentDialog = this;
        RankDialog.removeOnDismiss = removeOnDismiss;
        container.addView(this);

        adIconBlock = findViewById(R.id.adicon_block);
        if (showAd) chooseAdVariant();
        else adIconBlock.setVisibility(GONE);

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_fade_in);
        startAnimation(anim);

        // スクロールしてデフォルトの自分フォームを自分の新しい順位にセットします。
        final ScrollView scrv = findViewById(R.id.rank_scroll);
        final int cellHeight = (int) context.getResources().getDimension(R.dimen.rslt_rank_cell_h);
        if (myRankIndex > -1) {
            // Posted so the ScrollView has a measured height. With height 600 and cell 100, 600 /
            // 100 = 6 and (6 + 1) / 2 = 3 in integer division, so index 10 scrolls to 100 * (10 -
            // 3) = 700, near the middle of the view.
            scrv.post(new Runnable() {
                public void run() {
                    int viewCells = (int) Math.ceil((scrv.getHeight() / cellHeight + 1) / 2);
                    scrv.smoothScrollTo(0, cellHeight * (myRankIndex - viewCells));
                }
            });
        } else scrv.scrollTo(0, 0);

    }




}
