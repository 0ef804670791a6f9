/*
 * Builds javascript: URLs that call named handler functions on the page and passes each one to
 * TaskRunner.postToMain inside a LoadUrlTask, which loads it into the WebView. Every fire method
 * logs its URL through Log2 before posting it. The async-content callbacks run their string
 * arguments through quote() before placing them inside single quotes.
 */
package com.daldato.webview.bridge;

import android.webkit.WebView;

import com.daldato.webview.util.Log2;
import com.daldato.util.TaskRunner;

public class JsInvoker {
    /**
     * The load is handed to TaskRunner.postToMain as a LoadUrlTask instead of calling loadUrl
     * here; LoadUrlTask ignores a null WebView or a null script.
     */
    private static void runJavascript(WebView webView, String javascriptString) {
        TaskRunner.postToMain(new LoadUrlTask(webView, javascriptString));
    }

    public static void fireBackPressed(WebView webView) {
        String methodString = "javascript:jsOnBackPressed()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireMenuPressed(WebView webView) {
        String methodString = "javascript:jsOnMenuPressed()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireSearchPressed(WebView webView) {
        String methodString = "javascript:jsOnSearchPressed()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireProgressChanged(WebView webView, String url) {
        String methodString = "javascript:jsOnProgressChanged('" + url + "')";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void setReloadBarVisible(WebView webView, Boolean visible) {
        // String concatenation turns the Boolean into the text true, false or null, and it sits
        // inside quotes, so the page receives a string, not a boolean.
        String methodString = "javascript:onReloadBarVisiable('" + visible + "')";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireSessionIdChanged(WebView webView, String sessionId) {
        String methodString = "javascript:jsOnSessionIDChanged('" + sessionId + "')";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireNetworkChanged(WebView webView, int networkState) {
        // The state is passed as a bare number; for example, 3 becomes
        // javascript:jsOnNetworkChanged(3).
        String methodString = "javascript:jsOnNetworkChanged(" + networkState + ")";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireSdCardStateChanged(WebView webView, boolean isMounted) {
        // isMounted appears without quotes, so the page receives a JavaScript boolean.
        String methodString = "javascript:jsOnSDCardStateChanged(" + isMounted + ")";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    // the value as the content of a single-quoted JS string, so the page gets it as it is
    private static String quote(String value) {
        StringBuilder sb = new StringBuilder();
        // String.valueOf turns a null value into the text null, so a missing string reaches the
        // page as 'null'.
        for (char c : String.valueOf(value).toCharArray()) {
            // Quotes and backslashes get a leading backslash, so it's becomes it\'s and the
            // character stays inside the literal.
            if (c == '\'' || c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void fireAsyncContentSuccess(WebView webView, String content, String url) {
        // Both strings are escaped and wrapped in single quotes, so content that holds quotes or
        // newlines reaches jsOnAsyncContentSuccess as it was.
        String methodString = "javascript:jsOnAsyncContentSuccess('" + quote(content) + "', '" + quote(url) + "')";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireAsyncContentFail(WebView webView, String error, String url) {
        String methodString = "javascript:jsOnAsyncContentFail('" + quote(error) + "', '" + quote(url) + "')";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireAsyncContentStatus(WebView webView, int statusCode, String url) {
        // The status code goes in as a bare number; only the url needs quoting.
        String methodString = "javascript:jsOnAsyncContentStatus(" + statusCode + ", '" + quote(url) + "')";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireResume(WebView webView) {
        String methodString = "javascript:jsOnResume()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireStop(WebView webView) {
        String methodString = "javascript:jsOnStop()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void firePause(WebView webView) {
        String methodString = "javascript:jsOnPause()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }

    public static void fireDestroy(WebView webView) {
        String methodString = "javascript:jsOnDestory()";
        Log2.log("invoking: " + methodString);
        runJavascript(webView, methodString);
    }
}
