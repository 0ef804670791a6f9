/*
 * Launches the app under Robolectric from its package's launch intent, with a BackendServer on a
 * free loopback port. It prints the Application class, the activity, the top bar title and the web
 * view's last loaded URL, then draws the decor view into a PNG file. Lazy application loading
 * means the first getApplication call creates the Application, so the backend property is set
 * before that call. Native graphics mode lets draw produce real pixels.
 */
package com.ixrolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app in its host, Robolectric, as the launcher would: the Application from the
 * manifest, then the launcher activity, with the backend setting (ixrolia.backend) pointed at the
 * stand-in backend on a loopback port. Prints what the screen shows and saves it as
 * target/app-start.png. Not a test: run it with -Dtest=AppStarter (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class AppStarter {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        try {
            // Read by IxroLiaApplication.onCreate, so it is set before the Application exists.
            System.setProperty("ixrolia.backend", backend.url("/"));
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(pkg);
            Activity activity = Robolectric.buildActivity(IxroLiaActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            TextView title = (TextView) activity.findViewById(R.id.main_title);
            WebView webView = findWebView(root);
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            System.out.println("Activity:    " + activity.getClass().getName());
            System.out.println("Top bar:     " + title.getText());
            System.out.println("Page URL:    "
                    + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));

            // The root has its size from setup's layout. A root that was never laid out has a
            // width or height of zero, which createBitmap rejects.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Uses the buildDirectory system property when it is set, otherwise target.
            File png = new File(System.getProperty("buildDirectory", "target"), "app-start.png");
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot:  " + png.getAbsolutePath());
        } finally {
            // Stopped even when startup or drawing throws.
            backend.stop();
        }
    }

    /**
     * A depth-first, pre-order search that returns the first WebView found, or null if the tree
     * has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
