/*
 * Helpers for list screens: a deterministic pick among three placeholder backgrounds, and in-place
 * merging of new items into an existing list that reports each replacement and insertion to a
 * listener so an adapter can refresh the affected rows. Items are matched with List.indexOf, i.e.
 * equals.
 */
package com.allaren.hairball.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allaren.hairball.R;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * A listPosition of -1 picks by the sum of the id's char codes, else by position: "ab" sums to
     * 195, 195 % 3 = 0, the first background. A null or empty id sums to 0; a negative position
     * other than -1 gives a negative remainder and falls to the default.
     */
    public static int getDefaultBgRes(String subjectId, int listPosition) {
        int value = 0;
        if (!TextUtils.isEmpty(subjectId)) {
            char[] characters = subjectId.toCharArray();
            for (char c : characters) {
                value += c;
            }
        }
        int bgIndex = listPosition != -1 ? listPosition % 3 : value % 3;
        int bgRes;
        switch (bgIndex) {
            case 0:
                bgRes = R.drawable.ic_collect_default_bg_one;
                break;
            case 1:
                bgRes = R.drawable.ic_collect_default_bg_two;
                break;
            case 2:
                bgRes = R.drawable.ic_collect_default_bg_three;
                break;
            default:
                bgRes = R.drawable.ic_collect_default_bg_one;
                break;
        }
        return bgRes;
    }

    /**
     * Indices refer to the target list as it stands at the moment of each call.
     */
    public interface OnChangeListener {

        void onItemReplaced(int position);

        void onItemRangeInserted(int start, int count);

    }

    public static class NoOpChangeListener implements OnChangeListener {

        @Override
        public void onItemReplaced(int position) {
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
        }
    }

    /**
     * 合并两个列表数据到指定位置
     *
     * @param target        旧列表, 如果为 null 不做处理
     * @param source        新列表, 如果为 null 不做处理
     * @param insertedStart 新数据在 target 中的插入位置
     */
    public static <T> void mergeListAt(@Nullable List<T> target, @Nullable List<T> source, int insertedStart, @Nullable OnChangeListener listener) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        // The loop walks a copy, so it is unaffected even when source and target are the same
        // list.
        List<T> copySource = new ArrayList<>(source);
        List<T> inserted = new ArrayList<>();
        for (int i = 0; i < copySource.size(); i++) {
            T t = copySource.get(i);
            // Only the first equal element in target is replaced; absent items are collected, so
            // two equal new items in source are both inserted.
            int index = target.indexOf(t);

            // 如果 t 在 target 中存在, 则更新
            // 如果 t 在 target 中不存在, 则 inserted 保存这部分 t
            if (index >= 0) {
                target.set(index, t);
                if (listener != null) {
                    listener.onItemReplaced(index);
                }
            } else {
                inserted.add(t);
            }
        }
        if (inserted.size() > 0) {
            // insertedStart must lie within 0..target.size() or addAll throws. Example: target [A,
            // B], source [B2, C] with B2 equal to B, start 0: B2 replaces index 1 with
            // onItemReplaced(1), then C gives [C, A, B2] and onItemRangeInserted(0, 1).
            target.addAll(insertedStart, inserted);
            if (listener != null) {
                listener.onItemRangeInserted(insertedStart, inserted.size());
            }
        }
    }


    /**
     * 合并两个列表数据
     *
     * @param target  旧列表, 如果为 null 不做处理
     * @param source  新列表, 如果为 null 不做处理
     * @param addTop  true 时新数据插入到头部, 否则追加到尾部
     */
    public static <T> void mergeList(@Nullable List<T> target, @Nullable List<T> source, boolean addTop, @Nullable OnChangeListener listener) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        List<T> copySource = new ArrayList<>(source);
        List<T> inserted = null;
        if (addTop) {
            inserted = new ArrayList<>();
        }

        for (int i = 0; i < copySource.size(); i++) {
            T t = copySource.get(i);
            int index = target.indexOf(t);

            // 如果 t 在 target 中存在, 则更新
            // 如果 t 在 target 中不存在
            //      addTop = true, 则 inserted 保存这部分 t
            //      addTop = false, 则 t 就是新数据, 直接插入到 target 尾部
            if (index >= 0) {
                target.set(index, t);
                if (listener != null) {
                    listener.onItemReplaced(index);
                }
            } else if (addTop) {
                inserted.add(t);
            } else {
                // Appended items are visible to later lookups, so an equal item later in source
                // replaces the one just appended rather than adding another.
                target.add(t);
                if (listener != null) {
                    listener.onItemRangeInserted(target.size() - 1, 1);
                }
            }
        }

        if (inserted != null && inserted.size() > 0) {
            // Replacement indices reported earlier are positions before this prepend shifts them
            // by inserted.size().
            target.addAll(0, inserted);
            if (listener != null) {
                listener.onItemRangeInserted(0, inserted.size());
            }
        }
    }
}
