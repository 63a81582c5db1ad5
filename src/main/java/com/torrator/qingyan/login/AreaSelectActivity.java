/*
 * onCreate loads every area once into mAll and copies it into mShown, the list that the adapter
 * and the click handler read. Typing rebuilds mShown from mAll and notifies the adapter; the side
 * bar only scrolls within mShown; a row tap hands that row's Area to select, which returns it and
 * finishes. Headers and divider lines are worked out from neighbouring rows of mShown, so the
 * asset's order decides the grouping: areas sharing a letter must be adjacent to get one header
 * per letter.
 */
package com.torrator.qingyan.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.core.widget.DLSideBar;
import com.torrator.qingyan.feature.login.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util3.JsonAssetUtils;

/**
 * Country / region code picker, started for a result by the phone login screens. Lists the areas
 * of the asset named by R.string.area_select_json_name (objects with name, code, letter), grouped
 * under their letter; the search box filters by name or code, the side bar jumps to a letter. A
 * tap returns RESULT_OK with extras "code" (digits, no "+") and "name".
 */
public class AreaSelectActivity extends BaseActivity {

    /**
     * An immutable row of the asset; the code is kept as read, and the adapter adds the plus sign
     * only when it displays it.
     */
    static final class Area {
        final String name;
        final String code;
        final String letter;

        Area(String name, String code, String letter) {
            this.name = name;
            this.code = code;
            this.letter = letter;
        }
    }

    /**
     * mAll does not change after onCreate; mShown is the filtered list, and list positions always
     * refer to it, since both the adapter and the click listener index into it.
     */
    private final List<Area> mAll = new ArrayList<>();
    private final List<Area> mShown = new ArrayList<>();
    private AreaAdapter mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        ((TextView) findViewById(R.id.txt_tittle)).setText("选择国家和地区");
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        JSONArray array = JsonAssetUtils.loadJsonArray(getString(R.string.area_select_json_name), this);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    // An entry without a letter is grouped under #; a missing name or code becomes
                    // an empty string through optString.
                    mAll.add(new Area(o.optString("name"), o.optString("code"), o.optString("letter", "#")));
                }
            }
        }
        mShown.addAll(mAll);
        mListView = findViewById(R.id.lv_area);
        mAdapter = new AreaAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> select(mShown.get(position)));
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ((DLSideBar) findViewById(R.id.sb_index)).setOnTouchingLetterChangedListener(this::jumpTo);
    }

    private void filter(String key) {
        mShown.clear();
        for (Area area : mAll) {
            // An empty key keeps every area. Otherwise the name match is case-sensitive and the
            // code match ignores plus signs the user typed, e.g. +86 matches code 86 and any code
            // containing 86, and a lone + matches every area.
            if (TextUtils.isEmpty(key) || area.name.contains(key) || area.code.contains(key.replace("+", ""))) {
                mShown.add(area);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void jumpTo(String letter) {
        // Scrolls to the first shown area with that letter; a letter absent from the filtered list
        // leaves the position unchanged.
        for (int i = 0; i < mShown.size(); i++) {
            if (mShown.get(i).letter.equals(letter)) {
                mListView.setSelection(i);
                return;
            }
        }
    }

    private void select(Area area) {
        Intent data = new Intent();
        data.putExtra("code", area.code);
        data.putExtra("name", area.name);
        setResult(RESULT_OK, data);
        finish();
    }

    private final class AreaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public Object getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area, parent, false);
            Area area = mShown.get(position);
            // A header shows on the first row and wherever the letter differs from the row above;
            // the divider hides on the last row of each group. For example, rows A, A, B give
            // header, no header, header, and line, no line, no line.
            boolean first = position == 0 || !mShown.get(position - 1).letter.equals(area.letter);
            TextView tag = view.findViewById(R.id.txt_tag);
            tag.setText(area.letter);
            tag.setVisibility(first ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.txt_name)).setText(area.name);
            ((TextView) view.findViewById(R.id.txt_num)).setText("+" + area.code);
            boolean last = position == mShown.size() - 1 || !mShown.get(position + 1).letter.equals(area.letter);
            view.findViewById(R.id.img_line).setVisibility(last ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
