/*
 * Shows the grades of GRADES in a grid and paints the one equal to the argument's grade in blue. A
 * tap passes the tapped grade string to the listener, if one is set, and always dismisses the
 * dialog. The current grade is read once in onCreateView from the arguments that newInstance
 * stores.
 */
package com.torrator.qingyan.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.haipai.ResHaipaiGrade;

import java.util.Arrays;
import java.util.List;

/**
 * The school-grade picker of the education (HaiPai) agent: the grades from 一年级 to 高三, the
 * current one (from the ResHaipaiGrade argument) marked; a tap hands the grade to the listener and
 * closes.
 */
public class GradeSelectDialog extends DialogFragment {
    private static final String KEY_GRADE = "grade";
    /**
     * List order is grid order; a position indexes this list both when a cell is colored and when
     * it is tapped.
     */
    public static final List<String> GRADES = Arrays.asList("一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
            "初一", "初二", "初三", "高一", "高二", "高三");

    public interface OnGradeSelectedListener {
        void onGradeSelected(String grade);
    }

    /**
     * Kept only in this field, not in the arguments, so a recreated dialog has none until it is
     * set again and taps then only dismiss.
     */
    private OnGradeSelectedListener listener;

    public static GradeSelectDialog newInstance(ResHaipaiGrade grade) {
        GradeSelectDialog dialog = new GradeSelectDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_GRADE, grade);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnGradeSelectedListener(OnGradeSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_grade_select, container, false);
        // Null arguments or no stored grade give a null currentGrade, and then no cell is marked.
        ResHaipaiGrade current = getArguments() == null ? null : (ResHaipaiGrade) getArguments().getSerializable(KEY_GRADE);
        String currentGrade = current == null ? null : current.getGrade();
        GridView grid = view.findViewById(R.id.gv_grade);
        grid.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, GRADES) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Both colors are set on every bind, so a recycled cell never keeps the highlight
                // of the position it showed before.
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setGravity(Gravity.CENTER);
                // Calling equals on the list entry makes a null currentGrade simply false.
                boolean selected = GRADES.get(position).equals(currentGrade);
                item.setTextColor(selected ? Color.WHITE : Color.parseColor("#1A2029"));
                item.setBackgroundColor(Color.parseColor(selected ? "#2F6BFF" : "#F0F1F5"));
                return item;
            }
        });
        grid.setOnItemClickListener((parent, v, position, id) -> {
            if (listener != null) {
                listener.onGradeSelected(GRADES.get(position));
            }
            // Dismisses even if the host's state has already been saved.
            dismissAllowingStateLoss();
        });
        return view;
    }
}
