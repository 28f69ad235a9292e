/*
 * Receives an activity's result: the data on OK, otherwise the result code.
 */
package com.valretro.common.activity;

import android.content.Intent;

/**
 * Activity返回结果
 */
public interface ActivityResultListener {

    void onActivityResult(Intent data);

    void onActivityResultNoOk(int resultCode);

}
