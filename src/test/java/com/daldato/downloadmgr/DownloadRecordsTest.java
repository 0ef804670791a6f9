package com.daldato.downloadmgr;

import static com.daldato.downloadmgr.LoopbackFileServer.runStartedService;
import static com.daldato.downloadmgr.LoopbackFileServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.daldato.webview.bridge.module.DownloadModule;
import com.daldato.webview.bridge.module.WindowModule;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.backend.DXBackendConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The page's dianxin_download object drives the download manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRecordsTest {
    private LoopbackFileServer server;
    private Application app;
    private ActivityController<IxroLiaActivity> activity;
    private ShadowWebView page;
    private DownloadModule dl;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackFileServer();
        DXBackendConfig.initBackends(server.url("/"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(IxroLiaActivity.class).setup();
        WebView wv = activity.get().getWebViewFragment().getWebView();
        page = shadowOf(wv);
        // the home page (on the loopback backend) is shown and asks for progress reports
        String home = page.getLastLoadedUrl();
        page.getWebViewClient().onPageStarted(wv, home, null);
        page.getWebViewClient().onPageFinished(wv, home);
        ((WindowModule) page.getJavascriptInterface("dianxin_windowctrl")).registNativeStateListener("40");
        dl = (DownloadModule) page.getJavascriptInterface("dianxin_download");
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
        server.stop();
    }

    private String start(String path) throws Exception {
        String url = server.url(path);
        dl.startDownload("{\"downloadURL\":\"" + url + "\",\"title\":\"Game\",\"description\":\"A game\",\"type\":2}");
        runStartedService(app);
        return url;
    }

    private void waitStatus(final String url, final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dl.getDownloadStatus(url) == status;
            }
        });
    }

    private void waitReport(final String part) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String js = page.getLastLoadedUrl();
                return js.startsWith("javascript:jsOnProgressChanged(") && js.contains(part);
            }
        });
    }

    @Test
    public void pageStartsDownloadGetsProgressAndTheApkIsOfferedForInstall() throws Exception {
        String url = start("/files/app.apk");
        waitReport("\"currentBytes\":" + server.body.length);
        assertEquals(4, dl.getDownloadStatus(url));
        String path = dl.getDownloadedPath(url);
        assertArrayEquals(server.body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(dl.getDownloadedImageURLs().contains(url.replace("/", "\\/")));
        // the finished apk goes to DownloadReceiver (DOWNLOAD_SUCCESS), which starts the installer
        Intent install = waitFor(new Callable<Intent>() {
            public Intent call() {
                Intent i = shadowOf(app).getNextStartedActivity();
                return i == null || !Intent.ACTION_VIEW.equals(i.getAction()) ? null : i;
            }
        });
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(path, install.getData().getPath());
    }

    @Test
    public void aPageSubscribedToAnotherPagesDownloadGetsItsReports() throws Exception {
        server.gate = new CountDownLatch(1);
        String url = start("/files/sub.apk");
        waitStatus(url, 1);
        WebView wv = activity.get().getWebViewFragment().getWebView();
        String other = server.url("/other.html");
        page.getWebViewClient().onPageStarted(wv, other, null);
        page.getWebViewClient().onPageFinished(wv, other);
        dl.registerDownloadNotifyPage(url, other);
        server.gate.countDown();
        waitReport("\"currentBytes\":" + server.body.length);
    }

    @Test
    public void pauseThenResumeAllGoesOnFromThePausedBytes() throws Exception {
        server.gate = new CountDownLatch(1);
        String url = start("/files/slow.apk");
        waitStatus(url, 1);
        final File file = new File(dl.getDownloadedPath(url));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return file.length() == server.body.length / 2;
            }
        });
        assertTrue(dl.pauseDownload(url));
        assertEquals(3, dl.getDownloadStatus(url));
        // the paused transfer ends and leaves its bytes counted in the row
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadRecords.getInstance().database
                        .queryIds("current_bytes>?", new String[] { "0" }).length == 1;
            }
        });
        dl.resumeAllDownloads();
        assertEquals(1, dl.getDownloadStatus(url));
        runStartedService(app);
        waitStatus(url, 4);
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelAndCancelAllRemoveTheDownloadAndTellThePage() throws Exception {
        server.gate = new CountDownLatch(1);
        String one = start("/files/one.apk");
        waitStatus(one, 1);
        File file = new File(dl.getDownloadedPath(one));
        assertTrue(dl.cancelDownload(one));
        waitStatus(one, -1);
        waitReport("\"currentBytes\":-1");
        assertTrue(page.getLastLoadedUrl().contains(one.replace("/", "\\/")));
        assertFalse(file.exists());

        String two = start("/files/two.apk");
        waitStatus(two, 1);
        dl.pauseAllDownloads();
        assertEquals(3, dl.getDownloadStatus(two));
        dl.cancelAllDownloads();
        assertEquals(-1, dl.getDownloadStatus(two));
        assertNull(dl.getDownloadedPath(two));
    }

    @Test
    public void failedTransferAndUnknownUrl() throws Exception {
        String missing = start("/missing.apk");
        waitStatus(missing, -1);
        waitReport("\"currentBytes\":-1");
        assertEquals(404, DownloadRecords.getInstance().getStatusByUrl(missing));

        String unknown = server.url("/files/never.apk");
        assertEquals(-1, dl.getDownloadStatus(unknown));
        assertFalse(dl.pauseDownload(unknown));
        assertFalse(dl.cancelDownload(unknown));
        assertNull(dl.getDownloadedPath(unknown));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
