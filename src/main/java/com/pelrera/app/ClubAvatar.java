/*
 * Each view starts as a tile of initials. With a logo URL it adds an image layer, served at once
 * from the cache or fetched through NativeApi only after the avatar is truly visible on screen.
 * The visibility check re-runs on creation, attach, layout and scroll, and a request flag keeps it
 * to one fetch per view. The current supplier gates the fetch, the handling of each answer and the
 * report long-press, so answers arriving after it turns false are dropped. All state besides the
 * cache lives in per-view closures.
 */
package com.pelrera.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Builds club avatars: initials on a coloured tile, replaced by the club logo once it loads.
 * Decoded logos are cached by URL and shared by every view this instance builds.
 */
public final class ClubAvatar {
    /**
     * The map is insertion-ordered, so trimming drops the oldest stored logo; get does not reorder
     * entries.
     */
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>();
    /**
     * The activity supplies resources and views, and it is the report target when it is a
     * MainActivity.
     */
    private final Activity activity;
    private final NativeApi api;
    /**
     * Read again at every load attempt, answer and long press, never cached.
     */
    private final BooleanSupplier current;

    public ClubAvatar(
            Activity activity,
            NativeApi api,
            BooleanSupplier current) {
        this.activity = activity;
        this.api = api;
        this.current = current;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive sizes.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded-square form; the circular form needs the three-argument overload.
     */
    public View view(JSONObject club, int size) {
        return view(club, size, false);
    }

    /**
     * size is in dp. Without a logo URL the view shows only initials and gets no long-press
     * report.
     */
    public View view(JSONObject club, int size, boolean circular) {
        FrameLayout avatar = new FrameLayout(activity);
        // A club without a name key falls back to "Club", whose initials are "C".
        String name = club.optString("name", "Club");
        String logo = ClubProfilePolicy.logoUrl(club);
        avatar.setTag("club.logo." + club.optString("id")
                + ":" + (logo == null ? "none" : logo));

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF214D3B);
        if (circular) background.setShape(GradientDrawable.OVAL);
        else background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xFF76947F);
        avatar.setBackground(background);
        // Clipping to the outline makes the logo follow the rounded or oval background.
        avatar.setClipToOutline(true);

        TextView initials = new TextView(activity);
        StringBuilder initialsText = new StringBuilder();
        // Initials are the first characters of up to two words; for example, "real club deportivo"
        // gives "RC". An empty name gives no initials.
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) initialsText.append(part.substring(0, 1));
            if (initialsText.length() == 2) break;
        }
        // Locale.ROOT keeps the upper-casing the same whatever the device language.
        initials.setText(initialsText.toString().toUpperCase(Locale.ROOT));
        initials.setTextColor(0xFFD8F4DF);
        // Avatars of 70dp and more get larger initials.
        initials.setTextSize(size >= 70 ? 24 : 18);
        initials.setTypeface(null, android.graphics.Typeface.BOLD);
        initials.setGravity(Gravity.CENTER);
        avatar.addView(initials, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        avatar.setContentDescription("Logo de " + name);
        // Only minimums are set; the parent's layout params can still make the avatar larger.
        avatar.setMinimumWidth(dp(size));
        avatar.setMinimumHeight(dp(size));
        if (logo == null) return avatar;
        // The long press always consumes the event but reports only while current is true.
        if (activity instanceof MainActivity) {
            avatar.setContentDescription("Logo de " + name
                    + " · Mantén pulsado para denunciar");
            avatar.setOnLongClickListener(ignored -> {
                if (current.getAsBoolean())
                    ((MainActivity) activity).reportClubLogo(
                            club, current);
                return true;
            });
        }

        ImageView bitmap = new ImageView(activity);
        bitmap.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The URL tag lets the load callback check that this view still expects this logo.
        bitmap.setTag(logo);
        avatar.addView(bitmap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A cache hit shows the logo at once, and no visibility listeners or fetch are set up for
        // this view.
        Bitmap cached = cache.get(logo);
        if (cached != null) {
            bitmap.setImageBitmap(cached);
            initials.setVisibility(View.GONE);
            return avatar;
        }
        // A one-element array so the lambda can set it. Once set, a failed or rejected load is
        // never retried for this view.
        boolean[] requested = {false};
        // Requests the logo once, only when the avatar is actually visible on screen.
        Runnable load = () -> {
            Rect visible = new Rect();
            if (!requested[0] && current.getAsBoolean()
                    && avatar.isShown()
                    && avatar.getGlobalVisibleRect(visible)
                    && !visible.isEmpty()) {
                requested[0] = true;
                api.requestImage(logo, (bytes, mime, error) -> {
                    // A stale, failed or empty answer leaves the initials showing.
                    if (!current.getAsBoolean() || error != null || bytes == null) return;
                    // The first decode reads only the size without allocating pixels, so oversized
                    // or unreadable images are rejected before a full decode.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds the call returns no bitmap and only fills outWidth
                    // and outHeight; unreadable data leaves them below 1.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    // Only logos up to 256x256 pixels are decoded.
                    if (options.outWidth < 1 || options.outHeight < 1
                            || options.outWidth > 256 || options.outHeight > 256) return;
                    // The full decode uses default options, since the bounds-only Options object
                    // is not reused.
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (image == null) return;
                    // Past 32 entries the oldest stored logo is evicted; for example, the 33rd
                    // distinct URL evicts the first.
                    cache.put(logo, image);
                    while (cache.size() > 32) cache.remove(cache.keySet().iterator().next());
                    // The cache is filled even if this view no longer expects the URL, so later
                    // views built for it skip the fetch.
                    if (logo.equals(bitmap.getTag())) {
                        bitmap.setImageBitmap(image);
                        initials.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Any scroll, layout change, attach or post re-runs the visibility check, so an avatar
        // scrolled into view later still loads.
        ViewTreeObserver.OnScrollChangedListener scroll = load::run;
        avatar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View ignored) {
                // A ViewTreeObserver that is no longer alive throws when used, hence the isAlive
                // checks.
                if (avatar.getViewTreeObserver().isAlive())
                    avatar.getViewTreeObserver().addOnScrollChangedListener(scroll);
                // Posting defers the check until the current message finishes, by which time the
                // avatar may have been laid out.
                avatar.post(load);
            }
            // Removing the listener on detach keeps the tree's observer from holding this avatar
            // afterwards; a re-attach adds it again.
            @Override public void onViewDetachedFromWindow(View ignored) {
                if (avatar.getViewTreeObserver().isAlive())
                    avatar.getViewTreeObserver().removeOnScrollChangedListener(scroll);
            }
        });
        // Size or position changes re-run the check, covering avatars that become visible without
        // scrolling.
        avatar.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> load.run());
        // A check is posted at creation as well as on each attach; requested keeps repeated checks
        // from fetching twice.
        avatar.post(load);
        return avatar;
    }

    /**
     * Only empties the cache; views already showing a logo keep it.
     */
    public void clear() { cache.clear(); }
}
