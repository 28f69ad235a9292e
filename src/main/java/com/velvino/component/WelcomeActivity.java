package com.velvino.component;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valretro.common.util.Callback;
import com.valretro.common.util.StringUtils;
import com.valretro.common.util.TaskUtils;

import modules.app.config.AppConfig;
import modules.common.launch.LaunchChecker;

public final class WelcomeActivity extends AppCompatActivity {
    private String pendingUrl;

    private void startMainAfterDelay() {
        Intent intent = getIntent();

        String content = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtils.isEmpty(content)) {
            pendingUrl = content;
        }

        TaskUtils.execute(this, new TaskUtils.Task() {
            @Override
            public Object doInBackground(TaskUtils.Handle param) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                MainActivity.launch(WelcomeActivity.this, "OpenUrl", pendingUrl, true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseApplication.getInstance(this).applyTheme();
        super.onCreate(savedInstanceState);

        LaunchChecker.check(this, BaseApplication.getInstance(this).isFirstLaunch(),
                AppConfig.getShareText(this), new Callback() {
                    @Override
                    public void onResult(Object ret) {
                        startMainAfterDelay();
                    }
                }
        );
    }
}
