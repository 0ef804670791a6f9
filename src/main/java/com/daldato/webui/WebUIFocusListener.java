/*
 * When the web view gains focus, sets its private default scale field by reflection, capped at
 * 1.0. With debug output on, it also logs the density and both scale fields.
 */
package com.daldato.webui;

import android.view.View;
import android.webkit.WebView;

import com.ixrolia.app.util.AppUtils;
import com.daldato.webview.util.DebugConfig;
import com.daldato.webview.util.Log2;

import java.lang.reflect.Field;

/**
 * 适配 webview 的缩放
 */
class WebUIFocusListener implements android.view.View.OnFocusChangeListener {

    final WebUIFragment host;

    WebUIFocusListener(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {

            Field mDefaultScale;
            try {
                mDefaultScale = WebView.class.getDeclaredField("mDefaultScale");
                mDefaultScale.setAccessible(true);
                final float density = AppUtils.getDensity(host.getActivity());
                // For example, density 2.0 gives a default scale of 1.0, while density 0.75 stays
                // 0.75.
                mDefaultScale.setFloat(host.webView, (density > 1.0F) ? 1.0F : density);

                // Without debug output the handler ends here. The second block only reads fields
                // for logging.
                if (!DebugConfig.enabled) {
                    return;
                }
            } catch (Exception e) {
                // A missing field or a failed write ends the handler here, so mDefaultScale is
                // always assigned when the logging block reads it.
                Log2.error(e.getMessage());
                return;
            }

            try {
                Field field = WebView.class.getDeclaredField("mActualScale");
                field.setAccessible(true);
                Log2.debug("density is :" + AppUtils.getDensity(host.getActivity()) + "defaultScale is :" + mDefaultScale.getFloat(host.webView) + " actualScale is :" + field.getFloat(host.webView));
            } catch (Exception e) {
                // debug output only
            }

        }
    }
}
