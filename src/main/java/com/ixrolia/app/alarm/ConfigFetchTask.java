/*
 * Runs on a TaskRunner thread to download the promo config with a conditional GET, unwrap gzip and
 * hand the body to DxNotificationManager.handleConfig. The owner supplies the URL parameters, the
 * stored Last-Modified time and the handler. Whatever the outcome, the finally block posts a
 * ReleaseKillTask 20 s later, which balances the refCount increment made in startFetch.
 */
package com.ixrolia.app.alarm;

import com.ixrolia.app.alarm.HttpRequestBuilder;
import com.daldato.webview.util.FragmentTracker;
import com.ixrolia.app.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

class ConfigFetchTask implements Runnable {
    final DxNotificationManager owner;

    ConfigFetchTask(DxNotificationManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String configURL = owner.appendNetParams(AppConfig.CONFIG_URL);
        String urlStr = configURL + "&net=" + FragmentTracker.getNetworkType();
        HttpGet method = (HttpGet) HttpRequestBuilder
                .createRequest(owner.context, urlStr, true);

        // Sets a 1,200,000 ms (20 min) read timeout on the request's own params; the client from
        // createHttpClient carries 20 s timeouts.
        method.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 1200000);
        method.addHeader("Accept-Encoding", "gzip, deflate");
        long lastModified = owner.getLastModifiedTime();
        // A value is stored only after an errcode-200 response, and -1 means none is stored, so
        // the first fetch is unconditional.
        if (lastModified > 0) {
            SimpleDateFormat format = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String time = format.format(lastModified);
            method.addHeader("If-Modified-Since", time);
        }
        HttpClient client = HttpRequestBuilder.createHttpClient();
        InputStream in = null;

        try {
            HttpResponse response = client.execute(method);
            StatusLine status = response.getStatusLine();
            // A null status line falls through and is handled like a 200.
            if (status != null) {
                final int code = status.getStatusCode();
                // Anything but 200 (304, or an error page) returns early; the finally block still
                // schedules the release.
                if (code != HttpStatus.SC_OK) {
                    return;
                }
            }
            
            Header modifiedHeader = response
                    .getFirstHeader("Last-Modified");
            // Stays -1 when the header is missing or unparsable; parseResponse then stores -1, so
            // the next request sends no If-Modified-Since.
            long modified = -1;
            if (modifiedHeader != null) {
                SimpleDateFormat format = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    Date date = format.parse(modifiedHeader.getValue());
                    modified = date.getTime();
                } catch (ParseException e) {
                }
            }

            HttpEntity entity = response.getEntity();
            in = entity.getContent();                        
            Header contentEncoding = entity.getContentEncoding();
            String enc = contentEncoding != null ? contentEncoding.getValue() : "";
            // Only an encoding containing "gzip" is unwrapped; any other encoding is read as is.
            boolean zipped = enc != null && enc.indexOf("gzip") != -1;
                      
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
            InputStream reader = in;
            if (zipped) {
                reader = new GZIPInputStream(in);
            }
            
            byte[] buf = new byte[1024];
            int read;
            while ((read = reader.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
            
            baos.close();
            reader.close();
    
            // Decodes the bytes with the platform default charset.
            String body = baos.toString();
            // Doubles every backslash before JSON parsing. For example, the two characters \n in
            // the body become \\n, which JSONObject then reads as a backslash followed by n rather
            // than as a newline.
            if (body.indexOf("\\") != -1) {
                body = body.replace("\\", "\\\\");
            }
    
            owner.handleConfig(body, modified);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Posted to the owner's handler, so the decrement runs on that handler's thread rather
            // than on the fetch thread.
            owner.handler.postDelayed(new ReleaseKillTask(this),
                    20*1000);
        }
    }
}
