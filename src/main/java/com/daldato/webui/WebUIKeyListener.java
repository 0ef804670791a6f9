/*
 * Routes key releases on the web view to the fragment. Back, menu and search each go to the
 * matching handler, whose result tells Android whether the key was consumed. Key presses and all
 * other keys return false.
 */
package com.daldato.webui;

import android.view.KeyEvent;
import android.view.View;

class WebUIKeyListener implements View.OnKeyListener {
    final WebUIFragment host;

    WebUIKeyListener(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public boolean onKey(View view, int code, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (code == KeyEvent.KEYCODE_BACK) {
                return host.handleBack();
            }
            if (code == KeyEvent.KEYCODE_MENU) {
                return host.handleMenu();
            }
            if (code == KeyEvent.KEYCODE_SEARCH) {
                return host.handleSearch();
            }
        }
        return false;
    }
}
