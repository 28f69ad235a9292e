/*
 * Callback for events of type E, which CommonBaseActivity reads from the subclass.
 */
package com.valretro.common.activity;

/**
 * 通用事件处理器
 *
 */
public abstract class EventHandler<E> {

    public abstract void onEventPost(E e);

}
