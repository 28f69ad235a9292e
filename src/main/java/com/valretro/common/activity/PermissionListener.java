package com.valretro.common.activity;

/**
 * 运行时权限申请结果
 */
public interface PermissionListener {

    void onPermissionSuccess();

    /**
     * Callers that need no answer to a refusal leave this out.
     */
    default void onPermissionFail() {
    }

}
