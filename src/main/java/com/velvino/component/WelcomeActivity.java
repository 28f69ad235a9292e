/*
 * Splash screen: it takes any shared text from the launching intent as a URL to open, waits about
 * half a second on a background task, then starts the main screen with an open-URL action and
 * animation and finishes. Back presses are ignored during the wait.
 */
package com.velvino.component;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.velvino.activity.MainActivity;

public final class WelcomeActivity extends AppCompatActivity {
    private String pendingUrl;

    private void startMainAfterDelay() {
        Intent intent = getIntent();

        String content = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtil.isEmpty(content)) {
            // pendingUrl stays null when no text was shared, and is then passed on as null.
            pendingUrl = content;
        }

        TaskUtil.execute(this, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask param) {
                try {
                    // An interrupted sleep only cuts the wait short; the main screen still starts
                    // in onPostExecute.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                MainActivity.startActivity(WelcomeActivity.this, MainActivity.Action_OpenUrl, pendingUrl, true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startMainAfterDelay();
    }
}
