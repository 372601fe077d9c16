/*
 * Hosts a web page in a WebView under a reserved .invalid host name that never resolves, and
 * answers every request to that host itself. In shouldInterceptRequest, four bundled asset paths
 * are served from the app's assets, emblem paths from a disk cache or a direct HTTPS fetch, and
 * anything else gets an empty 404. The page calls back through the TrioSports interface: ready
 * starts it once, and loadDay asks for a day's data, which read fetches through SuerteReads and
 * complete pushes back with window.completeDeportes. setActive, setEmbedded, refresh and close
 * drive the page from outside. The ready, loaded, visible, closed and embedded flags track its
 * lifecycle, and latestRequest drops stale answers.
 */
package com.pelrera.app;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Hosts the deportes board in a WebView, serving its bundled assets and team
// emblems from a local origin and answering its day requests.
final class SportsPanel {
    private static final String HOST = "trio-sports.invalid";
    private static final String DIRECTORY = "/deportes/";
    private static final String PAGE = "https://" + HOST + DIRECTORY + "index.html";
    private static final String EMBLEM_DIRECTORY = "/api/sports/emblems/";
    /**
     * Accepts exactly two lowercase segments of 1 to 40 characters. For example,
     * /api/sports/emblems/abc/x_1 matches; readEmblem turns it into the cache stem abc.x_1.
     */
    private static final Pattern EMBLEM_PATH = Pattern.compile(
            EMBLEM_DIRECTORY + "[a-z0-9_-]{1,40}/[a-z0-9_-]{1,40}");
    /**
     * The standard PNG file signature, which a PNG emblem's first eight bytes must equal.
     */
    private static final byte[] PNG_HEADER = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };
    private static final int MAX_EMBLEM_BYTES = 192 * 1024;
    private static final int MAX_CACHED_EMBLEMS = 160;
    /**
     * The cap, in characters, on the JSON text handed back to the page; longer answers are sent as
     * null.
     */
    private static final int MAX_SNAPSHOT_LENGTH = 375 * 1024;

    private final Activity activity;
    private final WebView view;
    private final SuerteReads reads;
    private final BooleanSupplier current;
    private final Runnable renderFailed;
    private final boolean dark;
    private boolean ready, loaded, visible, closed, embedded;
    /**
     * The highest request id accepted so far; ids at or below it are ignored.
     */
    private int latestRequest;

    SportsPanel(Activity activity, SuerteReads reads, boolean dark,
                BooleanSupplier current, Runnable renderFailed) {
        this.activity = activity;
        this.reads = reads;
        this.dark = dark;
        this.current = current;
        this.renderFailed = renderFailed;
        view = new WebView(activity);
        view.setTag("sports.content");
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        // File and content access are off, so the page's resources come only through
        // shouldInterceptRequest below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is cancelled, so the WebView stays on the loaded page.
                return true;
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Closing first destroys the view and sets closed before the owner is notified.
                // Returning true reports the crash as handled, so the app is not terminated.
                close();
                renderFailed.run();
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                        WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only plain GETs to the exact host are served: no explicit port, user info, query
                // or fragment. Everything else falls through to the empty 404.
                if ("GET".equals(request.getMethod())
                        && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                        && uri.getPort() == -1 && uri.getUserInfo() == null
                        && uri.getEncodedQuery() == null && uri.getEncodedFragment() == null) {
                    String path = uri.getEncodedPath();
                    if (isEmblemPath(path)) {
                        WebResourceResponse emblem = readEmblem(path);
                        // A failed emblem read falls through to mimeFor, which returns null for
                        // emblem paths, so the request ends in a 404.
                        if (emblem != null) return emblem;
                    }
                    String mime = mimeFor(path);
                    if (mime != null) {
                        try {
                            // Dropping the leading slash turns /deportes/index.html into the asset
                            // path deportes/index.html.
                            return new WebResourceResponse(mime, "UTF-8",
                                    activity.getAssets().open(path.substring(1)));
                        } catch (IOException ignored) {
                        }
                    }
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                        null, new ByteArrayInputStream(new byte[0]));
            }
        });
        view.addJavascriptInterface(new Bridge(), "TrioSports");
    }

    WebView view() { return view; }

    static boolean isEmblemPath(String path) {
        return path != null && EMBLEM_PATH.matcher(path).matches();
    }

    /**
     * Checks the cache first, trying .png before .svg, and skips files that are oversized or fail
     * the content check. A hit refreshes the file's modified time, which cacheEmblem uses to pick
     * the oldest entries to delete. On a miss, the emblem is fetched, checked, cached and served;
     * any failure returns null.
     */
    private WebResourceResponse readEmblem(String path) {
        File cacheDirectory = new File(activity.getCacheDir(), "sports-emblems");
        String stem = path.substring(EMBLEM_DIRECTORY.length()).replace('/', '.');
        for (String extension : new String[]{".png", ".svg"}) {
            File cached = new File(cacheDirectory, stem + extension);
            if (!cached.isFile() || cached.length() > MAX_EMBLEM_BYTES) continue;
            try {
                byte[] content = Files.readAllBytes(cached.toPath());
                String mime = ".png".equals(extension) ? "image/png" : "image/svg+xml";
                if (!isEmblemContent(content, mime)) continue;
                cached.setLastModified(System.currentTimeMillis());
                return emblemResponse(mime, content);
            } catch (IOException ignored) {
            }
        }
        HttpsURLConnection connection = null;
        try {
            // Fetch directly from the emblem origin, bypassing any proxy.
            URL url = new URL("https://emblems.example" + path);
            connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
            // With redirects off, a redirect yields a non-200 code and therefore null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(3500);
            connection.setRequestProperty("Accept", "image/png,image/svg+xml");
            if (connection.getResponseCode() != 200) return null;
            String contentType = connection.getContentType();
            // Keeps only the lowercase media type, so image/PNG; charset=x becomes image/png.
            String mime = contentType == null ? "" : contentType.split(";", 2)[0]
                    .trim().toLowerCase(Locale.ROOT);
            if (!"image/png".equals(mime) && !"image/svg+xml".equals(mime)) return null;
            // The declared length is -1 when unknown, so only emblems declared oversized are
            // rejected here. readEmblemBytes enforces the cap while reading.
            if (connection.getContentLength() > MAX_EMBLEM_BYTES) return null;
            byte[] content;
            try (InputStream source = connection.getInputStream()) {
                content = readEmblemBytes(source);
            }
            if (!isEmblemContent(content, mime)) return null;
            // The cached file's extension follows the served type, which lets the cache lookup
            // above map it back.
            cacheEmblem(cacheDirectory, stem + (!"image/png".equals(mime) ? ".svg" : ".png"), content);
            return emblemResponse(mime, content);
        } catch (IOException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns null as soon as the total would pass the cap, and isEmblemContent rejects null. For
     * example, with 196000 bytes already read, a further 4096-byte chunk exceeds 196608 and stops
     * the read.
     */
    private static byte[] readEmblemBytes(InputStream source) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = source.read(buffer)) != -1) {
            if (read > MAX_EMBLEM_BYTES - output.size()) return null;
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Requires at least eight bytes and no more than the cap. For SVG, the first 1024 bytes are
     * decoded and trimmed, and any byte-order mark is removed. The text must then start with <svg,
     * or with an XML declaration followed by <svg within those bytes.
     */
    static boolean isEmblemContent(byte[] content, String mime) {
        if (content == null || content.length < 8 || content.length > MAX_EMBLEM_BYTES) return false;
        if ("image/png".equals(mime)) {
            return Arrays.equals(Arrays.copyOf(content, PNG_HEADER.length), PNG_HEADER);
        }
        if ("image/svg+xml".equals(mime)) {
            String start = new String(content, 0, Math.min(1024, content.length),
                    StandardCharsets.UTF_8).trim();
            if (start.startsWith("\uFEFF")) start = start.substring(1).trim();
            return start.startsWith("<svg") || (start.startsWith("<?xml") && start.contains("<svg"));
        }
        return false;
    }

    /**
     * Synchronized on the class, so instances never write the cache concurrently. Content goes to
     * a temporary file and is then moved over the final name, so readers never see a partly
     * written emblem. After the write, the oldest files by modified time are deleted until at most
     * 160 remain.
     */
    private static synchronized void cacheEmblem(File directory, String name, byte[] content) {
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        File temporary = null;
        try {
            temporary = File.createTempFile("emblem-", ".tmp", directory);
            Files.write(temporary.toPath(), content);
            Files.move(temporary.toPath(), new File(directory, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            File[] files = directory.listFiles((folder, file) -> file.endsWith(".svg")
                    || file.endsWith(".png"));
            if (files != null && files.length > MAX_CACHED_EMBLEMS) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < files.length - MAX_CACHED_EMBLEMS; i++) files[i].delete();
            }
        } catch (IOException ignored) {
            // Caching is best-effort; the caller still serves the image.
        } finally {
            // After a successful move the temporary file no longer exists; after a failure this
            // removes the leftover.
            if (temporary != null) temporary.delete();
        }
    }

    /**
     * A charset is given only for SVG text; PNG bytes are binary.
     */
    private static WebResourceResponse emblemResponse(String mime, byte[] content) {
        return new WebResourceResponse(mime, "image/svg+xml".equals(mime) ? "UTF-8" : null,
                new ByteArrayInputStream(content));
    }

    private static String mimeFor(String path) {
        if ((DIRECTORY + "index.html").equals(path)) return "text/html";
        if ((DIRECTORY + "deportes.css").equals(path)) return "text/css";
        if ((DIRECTORY + "deportes.mjs").equals(path)
                || (DIRECTORY + "panel.mjs").equals(path)) {
            return "text/javascript";
        }
        return null;
    }

    /**
     * Every page call is gated on this: the panel must be open, the activity alive and not
     * finishing, and the owner's supplier must report the panel as current.
     */
    private boolean available() {
        return !closed && !activity.isDestroyed() && !activity.isFinishing()
                && current.getAsBoolean();
    }

    /**
     * Hiding tells a ready page to pause and then pauses the WebView. The first activation loads
     * the page lazily. Later activations unpause the page only once it has reported ready; before
     * that, ready passes the paused state to startDeportes.
     */
    void setActive(boolean active) {
        if (closed || visible == active) return;
        visible = active;
        if (!active) {
            if (ready) view.evaluateJavascript("window.pauseDeportes(true)", null);
            view.onPause();
            return;
        }
        view.onResume();
        if (!loaded) {
            loaded = true;
            view.loadUrl(PAGE);
        } else if (ready) {
            view.evaluateJavascript("window.pauseDeportes(false)", null);
        }
    }

    void setEmbedded(boolean embedded) {
        if (this.embedded == embedded) return;
        // The value is stored even before the page is ready; ready passes it along in
        // startDeportes.
        this.embedded = embedded;
        if (ready) view.evaluateJavascript("window.embedDeportes(" + embedded + ")", null);
    }

    void refresh() {
        if (available() && ready && visible) view.evaluateJavascript("window.refreshDeportes()", null);
    }

    /**
     * Calling this twice is harmless. It detaches the view from its parent, removes the bridge and
     * destroys the WebView, after which available is false.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.removeJavascriptInterface("TrioSports");
        view.destroy();
    }

    private void read(int requestId, String day) {
        // Request ids must increase, so repeated or older ids are dropped. A hidden panel answers
        // at once with null instead of reading, and a read error is also answered with null.
        if (!available() || !ready || requestId <= latestRequest) return;
        latestRequest = requestId;
        if (!visible) {
            complete(requestId, null);
            return;
        }
        reads.sports(day, (data, error) -> complete(requestId, error == null ? data : null));
    }

    private void complete(int requestId, JSONObject data) {
        // Answers are dropped unless they belong to the newest request. Empty or oversized JSON is
        // sent as null. Otherwise JSONObject.quote makes a JavaScript string literal, so {"a":1}
        // arrives as the string "{\"a\":1}".
        if (!available() || requestId != latestRequest) return;
        String json = data == null ? "" : data.toString();
        String literal = !json.isEmpty() && json.length() <= MAX_SNAPSHOT_LENGTH
                ? JSONObject.quote(json) : "null";
        view.evaluateJavascript("window.completeDeportes(" + requestId + "," + literal + ")", null);
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so each one posts its work
     * to the UI thread before touching the panel's state.
     */
    private final class Bridge {
        @JavascriptInterface public void ready() {
            activity.runOnUiThread(() -> {
                // Only the first ready call starts the page, passing the theme, whether it is
                // paused, and whether it is embedded.
                if (!available() || ready) return;
                ready = true;
                view.evaluateJavascript("window.startDeportes(" + dark + ","
                        + !visible + "," + embedded + ")", null);
            });
        }

        @JavascriptInterface public void loadDay(int requestId, String day) {
            activity.runOnUiThread(() -> read(requestId, day));
        }
    }
}
