/*
 * Holds per-account JSON copies of lobby views in files, to be shown before fresh data arrives.
 * read, write and remove first bind the account on the caller's thread, then queue the file work
 * on a single executor. read hands its result back through the main-thread Handler. The session's
 * ticket, taken at call time, lets a read that finishes after an account switch deliver null. The
 * key is fetched or created lazily on the file thread.
 */
package com.pelrera.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Per-account encrypted copies of lobby views, shown until the server answers. A record is the
 * file cache/view-cache/dataset/account hash/scope hash in the ViewCacheCodec format, sealed under
 * a key held in the Android Keystore with the dataset name as owner. File work runs in call order
 * on one background thread.
 */
final class PersistentViewCache {
    /**
     * Each constant name serves, lowercased, as a directory and, as written, as the owner given to
     * seal and open. Renaming one leaves its existing records behind.
     */
    enum Dataset { DOMINO_LOBBY, CARDS_LOBBY }

    /**
     * Records written under one alias are sealed with that key. A different alias makes key() use
     * or generate another key.
     */
    private static final String ALIAS = "com.pelrera.app.view-cache.v1";
    private final File root;
    /**
     * Tracks the bound account and issues the tickets read checks at delivery.
     */
    private final ViewCacheCodec.Session session = new ViewCacheCodec.Session();
    /**
     * One thread runs tasks in submission order, so a read queued after a write sees that write.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Only touched on the file thread. */
    private SecretKey key;

    /**
     * No I/O happens here. Directories and the key are created on first use.
     */
    PersistentViewCache(Context context) {
        root = new File(context.getCacheDir(), "view-cache");
    }

    /**
     * Delivers on the main thread: null when the actor is no account id, nothing valid is stored,
     * or another account was bound in the meantime.
     */
    void read(String actor, Dataset dataset, String scope, Consumer<JSONObject> done) {
        String account = bind(actor);
        // The ticket is taken before queuing, so a bind made after this call already invalidates
        // it.
        long ticket = account == null ? -1L : session.ticket(account);
        files.execute(() -> {
            JSONObject value = null;
            try {
                File file = account == null ? null : file(account, dataset, scope);
                // Empty files and files over MAX_FILE are skipped without being read.
                if (file != null && file.length() > 0 && file.length() <= ViewCacheCodec.MAX_FILE) {
                    value = new JSONObject(new String(ViewCacheCodec.open(dataset.name(), account,
                            scope, Files.readAllBytes(file.toPath()), key()).payload,
                            StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // An absent, foreign, altered or unreadable record reads as nothing stored.
            }
            JSONObject result = value;
            // Validity is checked at delivery time on the main thread, not when the file was read.
            main.post(() -> done.accept(account != null
                    && session.current(account, ticket, true) ? result : null));
        });
    }

    /** The record is written beside its place and then moved over it, so a reader never sees half. */
    void write(String actor, Dataset dataset, String scope, JSONObject value) {
        String account = bind(actor);
        if (account == null) return;
        // The value is serialized now, on the caller's thread, so changes made to it after this
        // call do not reach the stored record.
        byte[] payload = value.toString().getBytes(StandardCharsets.UTF_8);
        files.execute(() -> {
            try {
                File file = file(account, dataset, scope);
                File partial = new File(file.getPath() + ".part");
                // The result of mkdirs is ignored. Any failure shows up in the write below and is
                // caught.
                file.getParentFile().mkdirs();
                Files.write(partial.toPath(),
                        ViewCacheCodec.seal(dataset.name(), account, scope, payload, key()));
                Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                // The cache only speeds up the first paint; a failed write keeps the last record.
            }
        });
    }

    void remove(String actor, Dataset dataset, String scope) {
        String account = bind(actor);
        if (account == null) return;
        files.execute(() -> {
            try {
                // The return value of delete is ignored, so a missing file is a no-op.
                file(account, dataset, scope).delete();
            } catch (Exception ignored) {
                // Nothing to remove.
            }
        });
    }

    /** Switching to another account makes reads still in flight for the previous one deliver null. */
    private String bind(String actor) {
        // An actor that gives no account leaves the current binding unchanged.
        String account = ViewCacheCodec.account(actor);
        if (account != null) session.bind(account);
        return account;
    }

    private File file(String account, Dataset dataset, String scope) throws Exception {
        // The path is root/dataset/account directory/scope file, with names built by
        // ViewCacheCodec.
        return new File(new File(new File(root, dataset.name().toLowerCase(Locale.ROOT)),
                ViewCacheCodec.accountDirectory(account)), ViewCacheCodec.scopeFile(scope));
    }

    /** Created on first use; the provider chooses every IV. */
    private SecretKey key() throws Exception {
        // Caching needs no lock, because only the file thread calls this.
        if (key != null) return key;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the key created on an earlier launch, so older records stay readable.
        if (store.containsAlias(ALIAS)) return key = (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return key = generator.generateKey();
    }
}
