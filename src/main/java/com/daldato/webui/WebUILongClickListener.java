/*
 * Consumes every long click on the web view by returning true, so the view's own long-press
 * handling is skipped.
 */
package com.daldato.webui;

import android.view.View;

class WebUILongClickListener implements View.OnLongClickListener {
    final WebUIFragment host;

    WebUILongClickListener(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
