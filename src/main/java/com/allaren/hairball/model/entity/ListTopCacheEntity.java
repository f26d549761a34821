/*
 * Keeps a most-recent-last list of at most five ListTopBean entries for caching. Only data takes
 * part in fastjson serialization; add, getList and backList are excluded.
 */
package com.allaren.hairball.model.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ListTopCacheEntity
{

    private static final int MAX_RETAIN_COUNT = 5;

    private LinkedList<ListTopBean> data = new LinkedList<>();

    @JSONField(serialize = false)
    private ArrayList<ListTopBean> backList;


    /**
     * Moves each incoming item to the end, dropping an equal earlier copy, then trims the oldest
     * entries beyond MAX_RETAIN_COUNT, and returns the number removed. With data [A,B,C,D] and
     * input [B,E,F], B is removed and re-added (count 1), giving [A,C,D,B,E,F]; then A is trimmed
     * (count 2), so 2 is returned.
     */
    @JSONField(serialize = false)
    public int add(List<ListTopBean> list)
    {
        int removeCount = 0;

        if (list != null && list.size() > 0)
        {
            int indexPage, kill;
            ListTopBean items;
            //循环遍历列表，删除历史重复内容，并将新内容添加到列表末尾
            for (int i = 0; i < list.size(); i++)
            {
                items = list.get(i);
                // indexOf compares with equals, so ListTopBean's equality decides what counts as a
                // duplicate, including a repeat inside the same input list.
                indexPage = data.indexOf(items);
                if (indexPage != -1)
                {
                    data.remove(indexPage);
                    removeCount++;
                }
                data.add(items);
            }
            //超出最大保留数量时移除最早的内容
            int oldSize = data.size();
            if (oldSize > MAX_RETAIN_COUNT)
            {
                kill = oldSize - MAX_RETAIN_COUNT;
                for (int i = 0; i < kill; i++)
                {
                    data.removeFirst();
                    removeCount++;
                }
            }
        }

        return removeCount;
    }

    @JSONField(serialize = false)
    public ArrayList<ListTopBean> getList()
    {
        // The same ArrayList is cleared and refilled on every call, so a list returned earlier
        // changes when getList runs again.
        if (backList == null)
        {
            backList = new ArrayList<>();
        }
        backList.clear();
        backList.addAll(data);
        return backList;
    }

    public LinkedList<ListTopBean> getData()
    {
        return data;
    }

    public void setData(LinkedList<ListTopBean> data)
    {
        this.data = data;
    }
}
