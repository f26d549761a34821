package com.allaren.base;

/**
 * 提供刷新操作的接口
 */
public interface Refreshable<T extends Identifiable> {

    /**
     * 表示开始刷新
     */
    void refresh();
}
