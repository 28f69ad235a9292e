package com.velvino.core;

import com.valretro.common.activity.CommonBaseActivity;

/**
 * Base of the app's own activities.
 */
public class BaseActivity extends CommonBaseActivity {
}
