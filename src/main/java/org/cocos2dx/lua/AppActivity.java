/*
 * The activity that Android starts: it installs the crash reporter and sets up Google Play billing
 * for the Lua scripts through IAPGoogle.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.testin.agent.a.h;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    // The publisher's base64 public key from Google Play's console goes here.
    static final String PLAY_PUBLIC_KEY = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        h.install(this);
        IAPGoogle.getInstance().init(this, PLAY_PUBLIC_KEY);
        IAPGoogle.getInstance().startSetup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!IAPGoogle.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        IAPGoogle.getInstance().onDestroy();
        super.onDestroy();
    }
}
