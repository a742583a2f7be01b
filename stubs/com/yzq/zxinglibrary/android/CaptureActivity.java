// Stand-in for com.yzq.zxinglibrary.android.CaptureActivity (zxinglibrary is not served; the real one is a
// camera QR scanner): with no camera to read, it closes at once and returns no code (RESULT_CANCELED).
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
