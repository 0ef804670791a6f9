package com.daldato.webview.bridge;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchWebuiTest {
    @Test public void t() {
        WebView wv = new WebView(RuntimeEnvironment.getApplication());
        wv.layout(0, 0, 300, 400);
        System.out.println("W=" + wv.getWidth() + " R=" + wv.getRight() + " app target=" + RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
        wv.measure(android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY));
        wv.layout(0, 0, 300, 400);
        System.out.println("W2=" + wv.getWidth());
    }
}
