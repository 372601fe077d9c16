/*
 * Hosts a locked-down WebView in a fullscreen Dialog that loads one game entry page and answers
 * its microphone requests. show() builds the dialog, clears a session cookie, then loads ENTRY.
 * The static allowsDocument and allowsResource checks gate navigations and subresources, and load
 * failures swap the WebView for a retry view. Each callback captures its own Dialog and compares
 * it with the dialog field, so events from a closed dialog do nothing. A page microphone request
 * is held until Android's RECORD_AUDIO answer arrives through microphoneResult, and possibly
 * resumeMicrophone; closing, a new page or cancellation denies it.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** Shows the roulette game in a fullscreen WebView dialog for one Activity. */
final class RoulettePanel {
  /**
   * Request code used when asking Android for RECORD_AUDIO.
   */
  static final int MICROPHONE_REQUEST = 6405;
  private static final String HOST = "club.example";
  private static final String ORIGIN = "https://" + HOST;
  private static final String ENTRY = ORIGIN + "/#ruleta";
  private static final String LOBBY_RETURN_PATH = "/native/roulette/return";
  private static final String LOBBY_RETURN = ORIGIN + LOBBY_RETURN_PATH;
  private static final String USER_AGENT_SUFFIX = " TrioNativeRoulette/2";
  /**
   * Matches "/" alone or slash-separated segments of letters, digits, '_', '.' and '-', with an
   * optional trailing slash; "//" or "/a b" fail. Dot segments still pass this pattern and are
   * rejected separately.
   */
  private static final Pattern ASSET_PATH =
      Pattern.compile("/(?:[A-Za-z0-9_.-]+(?:/[A-Za-z0-9_.-]+)*/?)?");

  private final Activity activity;
  private final BooleanSupplier foreground;
  /**
   * The currently showing dialog, or null; callbacks compare it with their own captured dialog to
   * ignore stale events.
   */
  private Dialog dialog;
  /**
   * At most one pending page permission request is held, together with the dialog it came from.
   * microphonePrompt is true while Android's prompt is outstanding, and grantOnResume while a
   * granted result waits for the Activity to be in the foreground.
   */
  private PermissionRequest microphone;
  private Dialog microphoneOwner;
  private boolean microphonePrompt;
  private boolean grantOnResume;

  RoulettePanel(Activity activity, BooleanSupplier foreground) {
    this.activity = activity;
    this.foreground = foreground;
  }

  /**
   * Only the app with this exact package name shows the panel; show() returns early otherwise.
   */
  static boolean available(Activity activity) {
    return "com.pelrera.app".equals(activity.getPackageName());
  }

  static boolean allowsResource(Uri address) {
    String path = address.getEncodedPath();
    if (!"https".equals(address.getScheme())
        || !HOST.equals(address.getEncodedAuthority())
        || path == null
        || LOBBY_RETURN_PATH.equals(path)
        || !ASSET_PATH.matcher(path).matches()) {
      return false;
    }
    // The pattern allows '.' inside segments, so "/a/../b" matches it; this loop rejects such dot
    // segments.
    for (String segment : address.getPathSegments()) {
      if (".".equals(segment) || "..".equals(segment)) return false;
    }
    return true;
  }

  /**
   * Top-level pages are limited to the root and /club. ENTRY passes because its path is "/" with a
   * fragment.
   */
  static boolean allowsDocument(Uri address) {
    return allowsResource(address)
        && ("/".equals(address.getEncodedPath())
            || "/club".equals(address.getEncodedPath())
            || "/club/".equals(address.getEncodedPath()));
  }

  void show() {
    // A second call while a dialog exists, or on a finishing or destroyed Activity, does nothing.
    if (dialog != null || !available(activity) || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    Dialog opened = new Dialog(activity);
    // Stored before any callback is registered; every listener below holds opened and checks it
    // against dialog.
    dialog = opened;
    opened.requestWindowFeature(Window.FEATURE_NO_TITLE);
    FrameLayout stage = new FrameLayout(activity);
    WebView webView = new WebView(activity);
    stage.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    LinearLayout errorLayout = new LinearLayout(activity);
    errorLayout.setOrientation(LinearLayout.VERTICAL);
    errorLayout.setVisibility(View.GONE);
    TextView error = new TextView(activity);
    error.setText("No se pudo abrir la Ruleta.");
    errorLayout.addView(error);
    Button retry = new Button(activity);
    retry.setText("Reintentar");
    errorLayout.addView(retry, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    stage.addView(errorLayout, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));

    // Swaps the WebView for the error view, but only while this dialog is still the current one.
    Runnable fail = () -> {
      if (dialog != opened) return;
      webView.setVisibility(View.GONE);
      errorLayout.setVisibility(View.VISIBLE);
    };
    WebSettings settings = webView.getSettings();
    // The user agent gets USER_AGENT_SUFFIX appended. The settings below turn off file and content
    // access, mixed content, popups and geolocation.
    settings.setUserAgentString(settings.getUserAgentString() + USER_AGENT_SUFFIX);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setGeolocationEnabled(false);
    settings.setSafeBrowsingEnabled(true);
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptThirdPartyCookies(webView, false);
    webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mime, length) -> {
      // Downloads are ignored.
    });
    webView.setWebChromeClient(new WebChromeClient() {
      // A request is held only when this dialog is current, showing and in the foreground, no
      // other request or Android prompt is pending, and it asks for audio alone from the game
      // origin; anything else is denied at once. If RECORD_AUDIO is already granted, it is
      // answered immediately; otherwise Android is asked and the answer comes back through
      // microphoneResult.
      @Override public void onPermissionRequest(PermissionRequest request) {
        if (microphoneContext(opened) && microphone == null && !microphonePrompt
            && allowsMicrophone(request.getOrigin(), request.getResources())) {
          microphone = request;
          microphoneOwner = opened;
          if (androidMicrophoneGranted()) {
            completeMicrophone(true);
            return;
          }
          microphonePrompt = true;
          try {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                MICROPHONE_REQUEST);
          } catch (RuntimeException ignored) {
            // If the Android prompt cannot be started, the held request is denied right away.
            microphonePrompt = false;
            completeMicrophone(false);
          }
          return;
        }
        request.deny();
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Forgets the request only if it is the one being held; microphonePrompt stays set until
        // the Android result arrives, so new requests are refused meanwhile.
        if (microphone == request) clearMicrophone();
      }
      @Override public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) {
        // Geolocation is always refused and not remembered.
        callback.invoke(origin, false, false);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so any subframe navigation is blocked.
        if (!request.isForMainFrame()) return true;
        // The lobby return URL closes the panel only for a user-initiated GET that is not a
        // redirect. It is never loaded, and close is posted to run after this callback returns.
        if (LOBBY_RETURN.equals(request.getUrl().toString()) && "GET".equals(request.getMethod())
            && request.hasGesture()
            && !request.isRedirect()) {
          view.post(() -> {
            if (dialog == opened) close();
          });
          return true;
        }
        // Other top-level navigations proceed only to allowed document URLs.
        return !allowsDocument(request.getUrl());
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,
          WebResourceRequest request) {
        Uri address = request.getUrl();
        // Returning null lets the WebView load normally; refused URLs get an empty 403 response
        // instead of reaching the network.
        boolean allowed = request.isForMainFrame() ? allowsDocument(address)
            : allowsResource(address);
        if (allowed) return null;
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Any page start denies a held microphone request, so a pending request does not carry
        // over to a new page.
        cancelMicrophone(opened);
        if (allowsDocument(Uri.parse(url))) return;
        view.stopLoading();
        fail.run();
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
          SslError errors) {
        // Certificate errors are never proceeded past; the load is cancelled and the retry view is
        // shown.
        handler.cancel();
        fail.run();
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError errors) {
        // Subresource errors are ignored; only main-frame failures show the error view.
        if (request.isForMainFrame()) fail.run();
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        if (request.isForMainFrame()) fail.run();
      }
      // Returning true tells the WebView that the app handled the crash. The dead view is detached
      // and destroyed here, so the dismiss listener, which checks the parent, does not destroy it
      // again.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        cancelMicrophone(opened);
        if (dialog == opened) dialog = null;
        stage.removeView(view);
        view.destroy();
        opened.dismiss();
        return true;
      }
    });
    // Used for both the first load and the retry button; it restores the WebView and reloads ENTRY
    // from the start.
    Runnable openGame = () -> {
      if (dialog != opened) return;
      errorLayout.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
      webView.loadUrl(ENTRY);
    };
    retry.setOnClickListener(ignored -> openGame.run());

    opened.setContentView(stage);
    Window window = opened.getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    FullscreenWindow.prepare(window);
    FullscreenWindow.protectContent(stage, true);
    // Runs on every dismissal path, including close() and the render crash. It denies a held
    // request and destroys the WebView if it is still attached.
    opened.setOnDismissListener(ignored -> {
      cancelMicrophone(opened);
      if (dialog == opened) dialog = null;
      if (webView.getParent() == stage) {
        stage.removeView(webView);
        webView.destroy();
      }
    });
    opened.show();
    // The window is sized to fill the screen after show().
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    FullscreenWindow.hideBars(window);

    // Clears any stale session cookie before the game or the error view is shown.
    cookies.setCookie(ORIGIN, "trio_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Strict",
        cleaned -> {
          // The game loads only if the cookie was removed; otherwise the error view appears, and
          // Retry loads without another cookie attempt.
          if (Boolean.TRUE.equals(cleaned)) openGame.run();
          else fail.run();
        });
  }

  /** Only the game origin may ask, and only for audio capture alone. */
  static boolean allowsMicrophone(Uri origin, String[] resources) {
    // Matches the origin as a string, with or without one trailing slash. Resources must be
    // exactly one audio capture entry, so audio plus video is denied.
    if (origin == null) return false;
    String address = origin.toString();
    return (ORIGIN.equals(address) || (ORIGIN + "/").equals(address))
        && Arrays.equals(resources, new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
  }

  private boolean microphoneContext(Dialog candidate) {
    // True only for the current, showing dialog while the foreground supplier reports true.
    return candidate != null && dialog == candidate && candidate.isShowing()
        && foreground.getAsBoolean();
  }

  private boolean androidMicrophoneGranted() {
    return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  boolean waitingForMicrophone() {
    // True while a held request waits on the Android prompt or on a deferred grant.
    return microphone != null && (microphonePrompt || grantOnResume);
  }

  void microphoneResult(String[] permissions, int[] results) {
    // Results are ignored unless this panel started a prompt. The prompt flag is cleared even if
    // the held request was already cancelled.
    if (!microphonePrompt) return;
    microphonePrompt = false;
    if (microphone == null) return;
    // Counts as granted only for exactly one RECORD_AUDIO entry with PERMISSION_GRANTED; any other
    // shape denies the held request.
    grantOnResume = permissions.length == 1 && results.length == 1
        && Manifest.permission.RECORD_AUDIO.equals(permissions[0])
        && results[0] == PackageManager.PERMISSION_GRANTED;
    if (!grantOnResume) {
      completeMicrophone(false);
      return;
    }
    // The Activity may already be resumed when this result arrives.
    if (foreground.getAsBoolean()) resumeMicrophone();
  }

  void resumeMicrophone() {
    // Answers only a deferred grant and does nothing otherwise, so it can be called on every
    // resume.
    if (grantOnResume) completeMicrophone(true);
  }

  private void completeMicrophone(boolean requested) {
    // State is cleared before answering, so the slot is free again whatever the outcome. A grant
    // is given only if the owner dialog is still current and in the foreground and Android still
    // reports RECORD_AUDIO granted; otherwise the page gets a denial.
    PermissionRequest request = microphone;
    Dialog owner = microphoneOwner;
    clearMicrophone();
    if (request == null) return;
    if (requested && microphoneContext(owner) && androidMicrophoneGranted()) {
      request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    } else {
      request.deny();
    }
  }

  private void clearMicrophone() {
    microphone = null;
    microphoneOwner = null;
    grantOnResume = false;
  }

  private void cancelMicrophone(Dialog closing) {
    // Denies the held request only when it belongs to the closing dialog.
    if (microphoneOwner == closing) completeMicrophone(false);
  }

  void close() {
    Dialog opened = dialog;
    if (opened == null) return;
    cancelMicrophone(opened);
    // dialog is cleared before dismiss, so the dismiss listener finds it already null.
    dialog = null;
    opened.dismiss();
  }
}
