/*
 * Double-checked lazy holder: get() runs create() once even under concurrent first calls. If
 * create() returns null, a later get() runs it again.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.utils;

/**
 * desc:懒加载单例，create()只调用一次
 */
public abstract class Singleton<T> {
    private volatile T instance;

    protected abstract T create();

    public final T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }
}
