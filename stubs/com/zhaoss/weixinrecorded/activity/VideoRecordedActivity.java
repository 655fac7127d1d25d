// Stand-in for WeiXinRecorded's VideoRecordedActivity. Recording needs a camera, so the record button
// writes a video file in the app's cache dir instead: a copy of the file named by the system property
// "video.recorder.source" when there is one, else an empty placeholder .mp4. It then finishes with result
// code 7777 and the file's path in the String extra "videoPath"; back finishes with RESULT_CANCELED.
package com.zhaoss.weixinrecorded.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoRecordedActivity extends Activity {
    public static final int RESULT_CODE = 7777;
    public static final String SOURCE_PROPERTY = "video.recorder.source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextView record = new TextView(this);
        record.setText("录制");
        record.setTextColor(Color.WHITE);
        record.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#E53935"));
        record.setBackground(circle);
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = size / 2;
        root.addView(record, lp);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecord();
            }
        });
        setContentView(root);
    }

    private void onRecord() {
        File video = new File(getCacheDir(), "record_" + System.currentTimeMillis() + ".mp4");
        String source = System.getProperty(SOURCE_PROPERTY);
        try {
            InputStream in = source != null && new File(source).isFile() ? new FileInputStream(source) : null;
            OutputStream out = new FileOutputStream(video);
            try {
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                out.close();
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_CODE, new Intent().putExtra("videoPath", video.getAbsolutePath()));
        finish();
    }
}
