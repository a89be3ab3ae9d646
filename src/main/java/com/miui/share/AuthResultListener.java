/*
 * Callback that takes a request code, a result code and an Intent of data.
 */
package com.miui.share;

import android.content.Intent;

public interface AuthResultListener {
    void onResult(int requestCode, int resultCode, Intent data);
}
