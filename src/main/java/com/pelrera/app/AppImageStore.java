/*
 * Loads a fixed catalog of PNG images on demand and keeps each decoded bitmap in memory for the
 * life of the process. Callers ask through get, display, prefetch or prefetchCards, and a missing
 * bitmap is queued onto a two-thread background pool. That pool reads the disk cache (plus an
 * older folder for domino art) or else downloads over HTTPS, then posts the result back to the
 * main thread in complete. Bytes from any source are accepted only if their length, PNG signature
 * and SHA-256 match the catalog entry. Only downloaded bytes that also decode are written to the
 * cache, and failed loads back off and retry only while a waiting view is visible.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** Fetches and caches art images; stores only verified bytes. */
final class AppImageStore {
    /**
     * The eight-byte PNG file signature; readVerified rejects any payload whose leading bytes
     * differ from it.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /**
     * Results are posted here, so complete updates the Image state and touches views on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most two images load at once and later requests wait in the pool queue. The threads are
     * daemons, so they never keep the process alive.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "trio-art");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Catalog keyed by image name, filled once in the static block. Every entry point ignores a
     * name that is not in it.
     */
    private static final Map<String, Image> IMAGES = new HashMap<>();

    static {
        // Each entry records the expected SHA-256 as hex, the exact byte length, and a flag. The
        // flag picks the download folder and enables the legacy cache lookup in load.
        add("domino_hand_deep", "f77da50f2fb2fc4ef52cc1c07ed81f6361fa45e5ffbfb940266be41889dd413d", 384155, true);
        add("domino_hand_knock_deep", "1df932606988da18fca1788c9e81a3655b02a3e9544d9d4c62b41163b15eb9d0", 360762, true);
        add("domino_hand_knock_light", "545dfea903275c5fb5fbd7ab4b7f96c09ae7444793dfa81d90ef0357d0676628", 323608, true);
        add("domino_hand_knock_olive", "51ea73c9ca7b3bd03b52386460d21232f91a5e17960cb2e3bc5dd3f4ec5bdcd7", 362754, true);
        add("domino_hand_knock_pinch", "75838cffb44edfaac1f7737b95770bdea16b155401a4d6af1c3e880fd3e6e505", 347674, true);
        add("domino_hand_light", "c2c9ed6d59398eab43ec7c00f7926ba159631491ba87f7a7c957f77cda555442", 325276, true);
        add("domino_hand_olive", "6dcd6a536489fa02656f625be24b68c4813115c13c196fc4c0f7bc9b5f7fd6d4", 362519, true);
        add("domino_hand_pinch", "fd699beeaeb6eb3f3bc93183cf748722d608709cd4d4f4c1b752204acc106464", 469824, true);
        add("card_ac", "ad7147f9adde26f84652b5c31112cbd96707d4e213aabcf6c3607ee47b682f5e", 6274, false);
        add("card_ad", "778ce0393ef6e1894d785797749d5a12b621bcba4dc5bdcda2de73d88abdf164", 5283, false);
        add("card_ah", "6f6d877a6017fd00269afb602cc2180cb9f7523f9c92efd7f953873a1d289589", 5511, false);
        add("card_as", "61cff5a6e1112a860a8d8d2206401a5fbce58cce6096c5dbd042ba8d4528499c", 11418, false);
        add("card_jc", "786864c74f67e072232297ecbf9dac12fb4f66ea66f186cb9dadb7f1840d343e", 83215, false);
        add("card_jd", "6622265adce039e9240601481e0e83f45d8e563dbcc81c16dfe74bb5898c9059", 82726, false);
        add("card_jh", "08ac5069b574c06ceea0af5fd2752768868c283e408ae7c26a81114f8c927818", 77048, false);
        add("card_js", "bad32e7f55f0536f3183df4489ed49de1f136ddbd94b1aecec54c963086f6fa9", 79145, false);
        add("card_kc", "0446be8ef52fd72b63b5a58f511d36c9b437e0aa8f90846a3fe226495d37b879", 72546, false);
        add("card_kd", "c7bf216d6b3bd526b47c72cc11ca0f88d4fabc2671e8bc54c90ad46d3644f4e8", 75313, false);
        add("card_kh", "a3963cd03e47fab7db6582f10a0c9fffcc43eff80f7baaebe939e12d2c6b6902", 83350, false);
        add("card_ks", "8e95ccc3effb361bebc62609591a3393f43ebbfa9c3b919954b5680af3996e26", 87085, false);
        add("card_qc", "66045d87397d02057c00e6280615392a12619ac55c7bf2f7e7019aa473dfe5e9", 75602, false);
        add("card_qd", "716f03fee696695881aa0cda1cd1e9b147e8d24f13b1747e771857f2e7a39a24", 90973, false);
        add("card_qh", "40a15021f0a0bb68ceabf0c5f7e4d44b57a323a9ddcce2736ee063774298e452", 91337, false);
        add("card_qs", "a075b48a7641461783d1bc2fc3773f590860b3dac2327f5937fa72c9e3ad0ed3", 83670, false);
        add("club_principal_logo", "a61f6e9ffd7e69a77388795f9a7727e3f93cc3cbe81c8607da0f243789acbfc5", 39913, false);
    }

    private AppImageStore() {}

    /**
     * Returns the bitmap if decoded, or else null while a load is queued. The view is registered
     * with FALSE, so completion only invalidates it and a later call here returns the bitmap.
     */
    static Bitmap get(View view, String name) {
        Image image = IMAGES.get(name);
        if (image != null && image.bitmap == null) {
            image.views.put(view, Boolean.FALSE);
            queue(view.getContext(), image);
            return null;
        }
        return image == null ? null : image.bitmap;
    }

    /**
     * Pending display requests for this same view on other images are dropped first, so a slower
     * earlier load cannot overwrite the newer choice. FALSE registrations made by get or
     * prefetchCards are left alone.
     */
    static void display(ImageView view, String name) {
        Image image = IMAGES.get(name);
        if (image == null) return;
        for (Image other : IMAGES.values())
            if (other != image && Boolean.TRUE.equals(other.views.get(view))) other.views.remove(view);
        if (image.bitmap != null) view.setImageBitmap(image.bitmap);
        else {
            image.views.put(view, Boolean.TRUE);
            queue(view.getContext(), image);
        }
    }

    /**
     * Starts loads without registering any view, so a failure here leaves no visible view to drive
     * an automatic retry.
     */
    static void prefetch(Context context, String... names) {
        for (String name : names) {
            Image image = IMAGES.get(name);
            if (image != null) queue(context, image);
        }
    }

    /**
     * Queues every card image not yet decoded and registers the view for invalidation. That view
     * then also drives retries while it stays visible.
     */
    static void prefetchCards(View view) {
        for (Image image : IMAGES.values()) {
            if (image.name.startsWith("card_") && image.bitmap == null) {
                image.views.put(view, Boolean.FALSE);
                queue(view.getContext(), image);
            }
        }
    }

    /**
     * Returns early when the bitmap is ready, a load is in flight, or the backoff deadline has not
     * passed. The worker keeps only the application context, never the caller's view context.
     */
    private static void queue(Context context, Image image) {
        if (image.bitmap != null || image.loading || SystemClock.elapsedRealtime() < image.retryAt) return;
        image.loading = true;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Bitmap bitmap = load(app, image);
            MAIN.post(() -> complete(app, image, bitmap));
        });
    }

    /**
     * On success this stores the bitmap, sets it on views registered with TRUE, and invalidates
     * those registered with FALSE. It then clears all registrations, so later callers read
     * image.bitmap directly.
     */
    private static void complete(Context context, Image image, Bitmap bitmap) {
        image.loading = false;
        if (bitmap != null) {
            image.bitmap = bitmap;
            for (Map.Entry<View, Boolean> entry : image.views.entrySet()) {
                View view = entry.getKey();
                if (view == null) continue;
                if (entry.getValue().booleanValue()) ((ImageView) view).setImageBitmap(bitmap);
                else view.postInvalidateOnAnimation();
            }
            image.views.clear();
            return;
        }
        // The delay doubles from 10 s and is capped at 120 s. Failure counts 0, 1, 2 and 3 give
        // 10, 20, 40 and 80 s; from count 4 onward the shift gives 160 s, which is clamped to 120
        // s. The inner min keeps the shift bounded.
        long delay = Math.min(120_000L, 10_000L << Math.min(image.failures++, 4));
        image.retryAt = SystemClock.elapsedRealtime() + delay;
        // The extra 50 ms ensures retryAt has passed when queue checks it. A single retry is
        // queued if any waiting view is attached, shown and in a visible window; otherwise the
        // image stays idle until a caller asks again.
        MAIN.postDelayed(() -> {
            for (View view : image.views.keySet()) {
                if (view != null && view.isAttachedToWindow() && view.isShown() && view.getWindowVisibility() == View.VISIBLE) {
                    queue(context, image);
                    break;
                }
            }
        }, delay + 50L);
    }

    private static Bitmap load(Context context, Image image) {
        // Cache file names combine the hash and the name, so changing a catalog hash yields a new
        // file instead of rereading stale bytes.
        AtomicFile cache = new AtomicFile(new File(new File(context.getNoBackupFilesDir(), "android-art"), image.file));
        byte[] bytes = readCache(cache, image);
        if (bytes == null && image.domino) {
            // Bytes found in this older location are used but are not copied into the new cache.
            File legacy = new File(new File(context.getFilesDir(), "domino-art"), image.name + ".png");
            bytes = readCache(new AtomicFile(legacy), image);
        }
        if (bytes != null) return decode(bytes);
        bytes = download(image);
        if (bytes == null) return null;
        Bitmap bitmap = decode(bytes);
        if (bitmap != null) persist(cache, bytes);
        return bitmap;
    }

    /**
     * Images with either side outside 1..2048 are rejected, including an unreadable header. The
     * sample size then doubles until the longest side is at most 900; for example, 2048 needs 4,
     * since 2048/2 = 1024 is still over 900 and 2048/4 = 512.
     */
    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 2048 || bounds.outHeight > 2048) return null;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        bounds.inSampleSize = 1;
        while (largest / bounds.inSampleSize > 900) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }

    /**
     * A missing file, read error or failed verification all become null, so load falls through to
     * the next source.
     */
    private static byte[] readCache(AtomicFile cache, Image image) {
        try (FileInputStream input = cache.openRead()) {
            return readVerified(input, image);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * AtomicFile replaces the cache only on finishWrite, and failWrite discards the partial file.
     * Errors are swallowed because the caller already holds the decoded bitmap.
     */
    private static void persist(AtomicFile cache, byte[] bytes) {
        FileOutputStream output = null;
        try {
            output = cache.startWrite();
            output.write(bytes);
            cache.finishWrite(output);
        } catch (IOException | RuntimeException ignored) {
            if (output != null) cache.failWrite(output);
        }
    }

    /** Downloads bytes only after status, length, content type, PNG magic, size, and content hash verify. */
    private static byte[] download(Image image) {
        HttpsURLConnection connection = null;
        try {
            String folder = image.domino ? "/domino-art/" : "/android-art/";
            // Proxies are bypassed and redirects are not followed, so a redirect arrives as a
            // non-200 status and yields null.
            connection = (HttpsURLConnection) new URL("https://images.example" + folder + image.file).openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(6_000);
            connection.setRequestProperty("Accept", "image/png");
            // Identity encoding keeps the body the same size as the catalog byte count checked
            // below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != 200) return null;
            long advertised = connection.getContentLengthLong();
            // A missing Content-Length reads as -1 and passes here, but readVerified still
            // enforces the exact length.
            if (advertised >= 0 && advertised != image.bytes) return null;
            // A missing header becomes the text "null" and fails the comparison. Parameters after
            // ';', such as a charset, are ignored.
            String mime = String.valueOf(connection.getContentType()).split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!"image/png".equals(mime)) return null;
            try (InputStream input = connection.getInputStream()) {
                return readVerified(input, image);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads exactly the catalog length and then requires end of stream, so both short and long
     * bodies fail. For the 6274-byte card_ac entry, a 6275th byte makes this return null; a read
     * of zero bytes is also treated as a failure.
     */
    private static byte[] readVerified(InputStream input, Image image) throws IOException {
        byte[] data = new byte[image.bytes];
        int offset = 0;
        while (offset < data.length) {
            int read = input.read(data, offset, data.length - offset);
            if (read <= 0) return null;
            offset += read;
        }
        if (input.read() != -1) return null;
        for (int i = 0; i < PNG.length; i++) if (data[i] != PNG[i]) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return MessageDigest.isEqual(digest.digest(data), image.hash) ? data : null;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static void add(String name, String sha256, int bytes, boolean domino) {
        IMAGES.put(name, new Image(name, sha256, bytes, domino));
    }

    /**
     * Holds fixed catalog fields plus mutable load state that only queue and complete change. The
     * weak views map uses TRUE to mean "set the bitmap on this ImageView" and FALSE to mean "only
     * invalidate".
     */
    private static final class Image {
        final String name;
        final String file;
        final byte[] hash = new byte[32];
        final int bytes;
        final boolean domino;
        final Map<View, Boolean> views = new WeakHashMap<>();
        Bitmap bitmap;
        boolean loading;
        int failures;
        long retryAt;

        Image(String name, String sha256, int bytes, boolean domino) {
            this.name = name;
            file = sha256 + "-" + name + ".png";
            this.bytes = bytes;
            this.domino = domino;
            // Parses the hex text two characters at a time into the 32 expected digest bytes. A
            // string shorter than 64 characters throws during class initialization.
            for (int i = 0; i < hash.length; i++)
                hash[i] = (byte) Integer.parseInt(sha256.substring(i * 2, i * 2 + 2), 16);
        }
    }
}
