/*
 * Shows a bottom-anchored picker with either one wheel for choosing a gender (mode 0) or two
 * linked wheels for choosing a province and then a city (mode 1). Each constructor fixes the mode,
 * builds the data and the initial selection, and only inflates the layout and styles the window
 * when isDataValid passes. In mode 1, a change on the province wheel reloads the city wheel from
 * areaMap. The commit button reads the current value and index of each wheel, hands them to the
 * OnPickListener in wheel order and dismisses; close and back only dismiss.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.allaren.base.widget.LoopView;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 性别 - 城市 选择器
 */

public class GenderAreaPickerDialog extends Dialog implements View.OnClickListener {

    /**
     * Shared by every instance and used as both the outer and the center text size of each wheel.
     */
    private static int textSize = 14;

    private LoopView firstLoopView;
    private LoopView secondLoopView;

    private OnPickListener listener;
    /**
     * Initial selection matched against the wheel values: one entry in mode 0, province then city
     * in mode 1.
     */
    private String[] selected;

    /**
     * 0: male or female
     * 1. province-city
     */
    private int mode = -1;

    /**
     * Order of the first wheel in mode 1; its entries are the strings later used as keys into
     * areaMap.
     */
    private List<String> provinces;

    /**
     * Maps a province string to the city list shown on the second wheel; lookups use the exact
     * string the province wheel reports.
     */
    private Map<String, List<String>> areaMap;

    private List<String> genderList;

    /**
     * Full screen width, computed once per instance and passed to setContentView by both layouts.
     */
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(UiUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

    public interface OnPickListener {

        /**
         * Both lists run in wheel order: one element in mode 0, two (province, city) in mode 1.
         */
        void onPicked(@NonNull ArrayList<String> values, @NonNull ArrayList<Integer> indexes);

    }

    GenderAreaPickerDialog(@NonNull Context context, String currentGender) {
        super(context, R.style.transparent_dialog);
        mode = 0;
        genderList = new ArrayList<>();
        genderList.add("男");
        genderList.add("女");
        // A null gender becomes "", which is not in genderList, so no initial index is set and the
        // wheel keeps its default position.
        selected = new String[] {currentGender == null ? "" : currentGender};
        // Mode 0 always passes isDataValid, so the gender view is always built.
        if (isDataValid()) {
            setupWindow();
            setupGenderView();
        }
    }

    GenderAreaPickerDialog(@NonNull Context context, List<String> provinces, Map<String, List<String>> areaMap, List<String> currentSelected) {
        super(context, R.style.transparent_dialog);
        mode = 1;
        this.provinces = provinces;
        this.areaMap = areaMap;
        // With fewer than two entries both slots fall back to "", which triggers the default
        // below.
        if (currentSelected != null && currentSelected.size() >= 2) {
            selected = new String[] {currentSelected.get(0), currentSelected.get(1)};
        } else {
            selected = new String[] {"", ""};
        }
        String province = selected[0];
        String city = selected[1];
        // If either part is empty, the first province and its first city are used. These lookups
        // run before isDataValid, so callers must pass a non-empty province list and an areaMap
        // holding a list for that first province.
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)) {
            selected[0] = this.provinces.get(0);
            selected[1] = this.areaMap.get(selected[0]).get(0);
        }

        if (isDataValid()) {
            setupAreaView();
            setupWindow();
        }

    }

    private void setupGenderView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the size comes from layoutParams passed to setContentView.
        View contentView = inflater.inflate(R.layout.dialog_login_second_sex, null, false);

        firstLoopView = contentView.findViewById(R.id.loopv_first);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
        contentView.findViewById(R.id.iv_commit).setOnClickListener(this);

        setContentView(contentView, layoutParams);

        firstLoopView.setOuterTextColor(getContext().getResources().getColor(R.color.white));
        firstLoopView.setTextSizes(textSize, textSize);
        firstLoopView.setCenterTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
        firstLoopView.setCyclic(false);

        firstLoopView.setValues(genderList);
        // Tapping the wheel steps to the next entry and wraps: with two entries, index 1 goes to
        // (1 + 1) % 2 = 0.
        firstLoopView.setOnClickListener(v -> firstLoopView.scrollToIndex((firstLoopView.getCurrentIndex() + 1) % firstLoopView.getValues().size()));
        // The initial index is set only on an exact match with one of the two entries.
        if (selected != null && selected.length > 0 && genderList.indexOf(selected[0]) != -1) {
            firstLoopView.setInitIndex(genderList.indexOf(selected[0]));
        }
    }

    private void setupAreaView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.dialog_area_dialog, null, false);
        setContentView(contentView, layoutParams);

        firstLoopView = contentView.findViewById(R.id.loopv_first);
        secondLoopView = contentView.findViewById(R.id.loopv_sencond);
        contentView.findViewById(R.id.iv_back).setOnClickListener(this);
        contentView.findViewById(R.id.iv_commit).setOnClickListener(this);

        firstLoopView.setOuterTextColor(getContext().getResources().getColor(R.color.white));
        secondLoopView.setOuterTextColor(getContext().getResources().getColor(R.color.white));
        firstLoopView.setCenterTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
        secondLoopView.setCenterTextColor(SkinManager.getInstance().getColor(R.color.theme_text_clickable));
        firstLoopView.setTextSizes(textSize, textSize);
        secondLoopView.setTextSizes(textSize, textSize);

        //设置是否循环播放
        firstLoopView.setCyclic(false);
        secondLoopView.setCyclic(false);

        String province = selected[0];
        String city = selected[1];

        int provinceSize = provinces.size();
        for (int i = 0; i < provinceSize; i++) {
            // Substring test: a selected value "AB" matches an entry "A", and the first matching
            // entry in list order wins.
            if (province.contains(provinces.get(i))) {
                firstLoopView.setInitIndex(i);
                break;
            }
        }

        firstLoopView.setValues(provinces);
        // On each province change the city wheel is refilled from areaMap and the originally
        // selected city is matched again, so returning to the first province restores its city.
        // Provinces with no list leave the city wheel unchanged.
        firstLoopView.setOnChangeListener((position, s) -> {
            if (areaMap.get(s) != null) {
                List<String> strings = areaMap.get(s);
                secondLoopView.setValues(strings);
                secondLoopView.refresh();
                int citySize = strings.size();
                for (int i = 0; i < citySize; i++) {
                    if (city.contains(strings.get(i))) {
                        secondLoopView.setInitIndex(i);
                        break;
                    }
                }
            }
        });

        //初始化第二个
        if (areaMap.size() != 0) {
            List<String> strings = areaMap.get(province);
            if (strings != null) {
                int size = strings.size();
                for (int i = 0; i < size; i++) {
                    if (city.contains(strings.get(i))) {
                        secondLoopView.setInitIndex(i);
                        break;
                    }
                }
            }
            secondLoopView.setValues(strings);
        }
    }

    /**
     * Mode 0 needs no data, mode 1 needs both provinces and areaMap; the initial mode -1 or any
     * other value is rejected.
     */
    private boolean isDataValid() {
        boolean isValid = true;
        switch (mode) {
            case 0:
                break;
            case 1:
                isValid = provinces != null && areaMap != null;
                break;
            default:
                isValid = false;
                break;
        }
        return isValid;
    }

    /**
     * Anchors the dialog to the bottom of the screen with the bottom-sheet animation.
     */
    private void setupWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_anim);
    }

    public void setListener(OnPickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        UiUtils.preventDoubleClick(v);
        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.iv_back:
                dismiss();
                break;
            case R.id.iv_commit:
                ArrayList<String> values = new ArrayList<>();
                ArrayList<Integer> indexes = new ArrayList<>();
                // The first wheel is always read; the second is added only in mode 1, matching the
                // list sizes of onPicked.
                values.add(firstLoopView.getCurrentValue());
                indexes.add(firstLoopView.getCurrentIndex());
                if (mode == 1) {
                    values.add(secondLoopView.getCurrentValue());
                    indexes.add(secondLoopView.getCurrentIndex());
                }
                if (listener != null) {
                    listener.onPicked(values, indexes);
                }

                // Dismisses whether or not a listener was set.
                dismiss();
                break;
        }
    }
}
