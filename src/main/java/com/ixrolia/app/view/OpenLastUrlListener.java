/*
 * Click handler for the last-URL tip's open button. It loads the saved URL unless the web view
 * already shows it, clears the saved preference and hides the tip with a fade.
 */
package com.ixrolia.app.view;

import android.view.View;

import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.SharedPrefs;

class OpenLastUrlListener implements View.OnClickListener{
    final WebViewFragment fragment;
    final String url;
    final View view;

    OpenLastUrlListener(WebViewFragment fragment, String url, View view){
        this.fragment = fragment;
        this.url = url;
        this.view = view;
    }
    @Override
    public void onClick(View view) {
        // Comparing first avoids reloading a page that is already open.
        if (!url.equals(fragment.webView.getUrl())) {
            fragment.webView.loadUrl(url);
        }
        // Setting null clears the saved URL, so showLastUrlPrompt finds no URL and does not show
        // the tip again.
        SharedPrefs.setString(fragment.getActivity(),AppConfig.PREF_LAST_URL,null);
        this.view.setVisibility(View.GONE);
        this.view.startAnimation(this.fragment.fadeAnimation);
    }
}
