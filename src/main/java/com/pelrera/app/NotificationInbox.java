/*
 * Runs a dialog inbox with two tabs, one for club notices and one for requests. Notices are paged
 * into NotificationState by load. Request pages come from loadRequests, are checked in
 * mergeRequests, and are kept in an ordered cache. paint rebuilds every row into a new column, and
 * patchRows merges those rows into the live list while holding the scroll position. All decision
 * paths share one deciding flag, so only one decision runs at a time, and most of them end with a
 * reload. Scroll, layout and focus events call queueSeen, which schedules seen to mark rows read
 * once they have stayed visible long enough. requestScope and revision counters make late replies
 * be ignored.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native dialog inbox for club notices and pending requests.
 */
public final class NotificationInbox {

	/**
	 * A row must stay exposed this long, measured on the uptime clock, before seen marks it read.
	 */
	private static final long READ_EXPOSURE_MS = 250L;

	/**
	 * mergeRequests requires the server to echo this limit, so any change must match the limit the
	 * server reports.
	 */
	private static final int REQUEST_PAGE_SIZE = 25;

	/**
	 * The activity provides views and resources, and alive() stops working once the activity is
	 * finishing or destroyed.
	 */
	private final Activity activity;
	private final NativeApi api;
	private final String actor;
	/**
	 * alive() also needs this supplier to return true, so the owning screen can silence the inbox
	 * without closing it.
	 */
	private final BooleanSupplier current;
	/**
	 * Receives the unread notice badge from state after each notice page and after each
	 * acknowledged batch read.
	 */
	private final IntConsumer onCount;
	/** Receives the number of pending actions shown on the owning screen's badge. */
	private final IntConsumer onPendingCount;
	/**
	 * Runs after the server confirms a batch of notice reads, before the badge is updated.
	 */
	private final Runnable onRead;
	/**
	 * Receives notices that can open a request but carry no requested amount; the call happens
	 * only while the dialog is alive.
	 */
	private final Consumer<NotificationState.Item> openChipRequest;
	private final View anchor;
	private final ClubPanel.Palette colors;
	/**
	 * Holds the notice pages, the cursors for older pages, and the read revision used to order
	 * read acknowledgements against loads.
	 */
	private final NotificationState state = new NotificationState();
	/**
	 * Iteration order here is the display order. A refreshed first page is put ahead of older
	 * cached rows, so the newest requests come first.
	 */
	private final LinkedHashMap<String, JSONObject> requests =
			new LinkedHashMap<>();
	/** True once no older request page remains. */
	private boolean requestsComplete = true;
	/**
	 * The dialog and the views below are created in open(). Most methods go through alive() first,
	 * and alive() fails while dialog is null.
	 */
	private ClubPanel dialog;
	private LinearLayout rows;
	private ScrollView scroll;
	private ClubSectionSurface section;
	private Button noticesTab;
	private Button requestsTab;
	private TextView status;
	private Button older;
	private Button moreRequests;
	/**
	 * True while a notice page is in flight. Only one notice load runs at a time; extra refreshes
	 * set dirty instead.
	 */
	private boolean loading;
	/**
	 * Separate from loading, so notice and request pages can be in flight at the same time.
	 */
	private boolean requestsLoading;
	private boolean requestsAvailable;
	private boolean requestsLoaded;
	private boolean noticesLoaded;
	/**
	 * Set when a first-page request refresh arrives during a load. The reply handler then runs one
	 * more refresh.
	 */
	private boolean requestsDirty;
	/**
	 * The selected tab. paint shows the requests tab only while requestsAvailable is also true.
	 */
	private boolean showRequests;
	/**
	 * Shared by every decision and retry path. While it is set, the buttons are painted disabled
	 * and new decisions are ignored.
	 */
	private boolean deciding;
	/**
	 * Asks for one more notice reload after the notice reply now in flight.
	 */
	private boolean dirty;
	/**
	 * Set on close or dismiss and never reset, so alive() stays false from then on.
	 */
	private boolean closed;
	/**
	 * True while a batch read request is in flight, so at most one batch mark is sent at a time.
	 */
	private boolean marking;
	/**
	 * Bumped by each notice load and by closing. A notice reply acts only when its token still
	 * equals this value.
	 */
	private long revision;
	/** Guards async request pages against a mailbox switch. */
	private int requestScope;
	/** Offset expected by the current request page continuation. */
	private int nextRequestOffset;
	/** Unanswered decisions reported by the last first request page. */
	private int pendingActions;
	/** Last unanswered-action count reported to the owning screen. */
	private int badgeActions;
	/**
	 * Keyed by notice id for notices and by full row tag for bank notices.
	 */
	private final Map<String, Long> exposedSince = new HashMap<>();
	/**
	 * A single Runnable instance, so removeCallbacks can cancel a pending exposure check before a
	 * new one is posted.
	 */
	private final Runnable checkExposure = this::seen;
	/**
	 * Posts to the main thread. close and dismiss remove everything queued here.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	/** Incremented on every row patch; a stale scroll correction is skipped. */
	private long layoutRevision;
	/** Bank notice reads in flight, by notice id and version. */
	private final Map<String, Long> readingBankNotices = new HashMap<>();

	public NotificationInbox(Activity activity, NativeApi api,
			String actor, BooleanSupplier current, IntConsumer onCount,
			IntConsumer onPendingCount, Runnable onRead,
			Consumer<NotificationState.Item> openChipRequest, View anchor,
			boolean dark) {
		this.activity = activity;
		this.api = api;
		this.actor = actor;
		this.current = current;
		this.onCount = onCount;
		this.onPendingCount = onPendingCount;
		this.onRead = onRead;
		this.openChipRequest = openChipRequest;
		this.anchor = anchor;
		// Nothing is loaded in the constructor; the first network calls happen in open().
		colors = new ClubPanel.Palette(activity, dark);
	}

	private void loadRequests(boolean append) {
		// requestsComplete starts true, so no older page can be requested before a first page has
		// arrived.
		if (!alive() || append && requestsComplete) return;
		// Only a first-page refresh is remembered for later; a "more" request made during a load
		// is dropped and must be clicked again.
		if (requestsLoading) {
			if (!append) requestsDirty = true;
			return;
		}
		requestsLoading = true;
		// A first page always starts at offset 0. Appending continues from the offset recorded by
		// the last accepted page.
		int offset = append ? nextRequestOffset : 0;
		// The scope is captured so a reply that arrives after scopeChanged can be recognised.
		int scope = requestScope;
		// paint turns the button back on once requestsLoading is false again.
		if (moreRequests != null) moreRequests.setEnabled(false);
		api.notificationRequests(actor, "", offset,
				REQUEST_PAGE_SIZE,
				(result, error) -> {
					// Cleared before the liveness check, so a reply that arrives after closing
					// still releases the flag.
					requestsLoading = false;
					if (!alive()) return;
					// The mailbox switched while this page was in flight, so the page is dropped.
					// A fresh first page is loaded, and it also covers any refresh queued under
					// the old scope.
					if (scope != requestScope) {
						requestsDirty = false;
						loadRequests(false);
						return;
					}
					/* Remember a refresh requested while this page was in flight. */
					boolean retry = requestsDirty;
					requestsDirty = false;
					if (error == null) {
						// A page that fails validation leaves the cache unchanged and only shows a
						// message. The badge counts are not touched either.
						if (!mergeRequests(result, offset, append)) {
							message("No se pudo comprobar la página de solicitudes.");
						} else {
							requestsAvailable = true;
							requestsLoaded = true;
							// Only the first page's counts feed the badge and tab label; appended
							// pages never change them.
							if (!append) {
								pendingActions =
										result.optInt("pendingActionCount");
								badgeActions =
										NetworkBankMovement.badgeCount(result);
								onPendingCount.accept(badgeActions);
							}
						}
					} else if ((error.status == 403
							|| error.status == 404) && offset == 0) {
						/*
						 * Requests are not available for this actor: clear the
						 * cache and fall back to the notices tab.
						 */
						requests.clear();
						nextRequestOffset = 0;
						requestsComplete = true;
						requestsLoaded = true;
						requestsAvailable = false;
						if (showRequests) {
							showRequests = false;
							// The scroll is reset because the notices tab has a different height,
							// and queueSeen then starts exposure checks for the notices that are
							// now visible.
							scroll.scrollTo(0, 0);
							queueSeen();
						}
					} else {
						message(error.getMessage());
					}
					paint();
					// The queued refresh runs after painting this result, so the screen never
					// waits on the second round trip.
					if (retry) loadRequests(false);
				});
	}

	private boolean mergeRequests(JSONObject result, int offset,
			boolean append) {
		JSONArray page = result == null ? null : result.optJSONArray("requests");
		// The envelope must echo the requested offset and limit, carry a boolean complete flag,
		// and report a total at least offset plus page length. For example, offset 25 with 10 rows
		// needs total of 35 or more. An empty page is accepted only when it says complete.
		if (page == null || page.length() > REQUEST_PAGE_SIZE
				|| result.optInt("offset", -1) != offset
				|| result.optInt("limit", -1) != REQUEST_PAGE_SIZE
				|| !(result.opt("complete") instanceof Boolean)
				|| result.optLong("total", -1)
					< offset + page.length()
				|| !TableManagementPolicy.integer(
					result.opt("pendingActionCount"), 0L)
				|| page.length() == 0 && !result.optBoolean("complete")) {
			return false;
		}
		/* Validate the whole page before touching the cache. */
		LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
		// Bank rows and club rows both go into the same staging map, so an id repeated across the
		// two kinds also rejects the page.
		for (int index = 0; index < page.length(); index++) {
			JSONObject item = page.optJSONObject(index);
			if (item != null && "network-bank".equals(item.optString("kind"))) {
				// Bank notices are checked by NetworkBankMovement. A repeated id is caught when
				// put returns an earlier value.
				if (!NetworkBankMovement.validNotice(item)
						|| merged.put(item.optString("id"), item) != null) {
					return false;
				}
				continue;
			}
			// The rules differ by kind. Every club request needs a UUID id, a nonblank clubName, a
			// known status, version and createdAt of at least 1, and a boolean canDecide.
			// Affiliation rows also need a parent UUID and name, and membership rows need a club
			// UUID. One bad or duplicated id rejects the whole page.
			if (item == null
					|| !ClubProfilePolicy.uuid(item.optString("id"))
					|| !item.optString("kind")
						.matches("creation|membership|affiliation")
					|| "affiliation".equals(item.optString("kind"))
						&& (!ClubProfilePolicy.uuid(
							item.optString("parentId"))
							|| item.optString("parentName").trim()
								.isEmpty())
					|| "membership".equals(item.optString("kind"))
						&& !ClubProfilePolicy.uuid(
							item.optString("clubId"))
					|| item.optString("clubName").trim().isEmpty()
					|| !item.optString("status")
						.matches("pending|approved|rejected")
					|| !TableManagementPolicy.integer(
						item.opt("version"), 1L)
					|| !TableManagementPolicy.integer(
						item.opt("createdAt"), 1L)
					|| !(item.opt("canDecide") instanceof Boolean)
					|| merged.put(item.optString("id"), item) != null) {
				return false;
			}
		}
		/* A complete first page replaces the whole cache. */
		if (!append && result.optBoolean("complete")) requests.clear();
		if (!append) {
			/* Put the refreshed first page ahead of older rows already cached. */
			LinkedHashMap<String, JSONObject> refreshed =
					new LinkedHashMap<>(requests);
			requests.clear();
			requests.putAll(merged);
			// For example, a cache of A, B, C with a new first page of C2 and D ends as C2, D, A,
			// B. putIfAbsent skips the old C because C2 already holds that id.
			refreshed.forEach(requests::putIfAbsent);
		} else {
			requests.putAll(merged);
		}
		// A deeper continuation offset survives a refresh that is neither an append nor complete.
		// For example, with 75 rows paged, refreshing an incomplete first page keeps 75, while a
		// value of 25 or less is reset to this page's length.
		if (append || nextRequestOffset <= REQUEST_PAGE_SIZE
				|| result.optBoolean("complete")) {
			/*
			 * A deeper continuation offset is kept when only the first page
			 * was refreshed.
			 */
			nextRequestOffset = offset + page.length();
			requestsComplete = result.optBoolean("complete");
		}
		return true;
	}

	/**
	 * Runs when a bank row's button is pressed. It opens a confirmation, and the decision is sent
	 * only from the confirm callback.
	 */
	private void decideBank(JSONObject item, String action) {
		// The decision is checked against the cached copy, not the row's captured object, which a
		// later merge may have replaced.
		JSONObject stored = requests.get(item.optString("id"));
		if (!alive() || deciding || !NetworkBankMovement.allows(
				stored, action)) {
			return;
		}
		// Any action other than "accept" is treated as a rejection for the dialog's labels and its
		// destructive styling.
		boolean accept = "accept".equals(action);
		ClubPanel.confirm(activity, anchor, colors.dark,
				"notice.network-bank.decision",
				accept ? "Aceptar retiro" : "Rechazar retiro",
				NetworkBankMovement.amount(stored)
					+ (ChipDisplay.isForeign() ? " · " : " fichas · ")
					+ NetworkBankMovement.direction(stored),
				accept ? "Aceptar retiro" : "Rechazar retiro",
				!accept,
				() -> sendBankDecision(stored, action));
	}

	private void sendBankDecision(JSONObject item, String action) {
		// The confirmation may outlast a refresh, so the latest cached copy is re-read and
		// re-checked before anything is sent.
		item = requests.get(item.optString("id"));
		if (!alive() || deciding
				|| !NetworkBankMovement.allows(item, action)) return;
		// The scope is captured before sending, and the reply goes through finishBankDecision,
		// which checks it.
		int scope = requestScope;
		deciding = true;
		paint();
		api.clubNetworkBank(actor,
				"/api/union/network/transfers/decision",
				NetworkBankMovement.decision(item, action),
				(result, error) -> finishBankDecision(scope, result,
						error));
	}

	private void retryBank(String requestId) {
		if (!alive() || deciding) return;
		int scope = requestScope;
		deciding = true;
		paint();
		// A false return means the API did not start the retry.
		if (!api.retryClubNetworkBank(actor, requestId,
				(result, error) -> finishBankDecision(scope, result, error))) {
			// When a previous call is still unconfirmed, no callback will come, so the same finish
			// path runs at once to clear deciding and repaint.
			finishBankDecision(scope, null, new NativeApi.ApiError(0,
					"Espera a que se confirme la acción actual.", null));
		}
	}

	private void finishBankDecision(int scope, JSONObject result,
			NativeApi.ApiError error) {
		// deciding is cleared before the liveness check, so a closed dialog never leaves it set.
		deciding = false;
		if (!alive()) return;
		// A reply from the previous mailbox is not applied; the new scope is reloaded instead.
		if (scope != requestScope) {
			loadRequests(false);
			return;
		}
		if (error != null) {
			message(error.getMessage());
		} else {
			JSONObject updated = result == null ? null
					: result.optJSONObject("transfer");
			// A reply without a valid transfer leaves the cache as it is and shows no success
			// message. The reload below still runs.
			if (NetworkBankMovement.valid(updated)) {
				String id = updated.optString("id");
				JSONObject item = requests.get(id);
				if (item != null) {
					// Updates the cached object in place, and paint rebuilds the row from it.
					NetworkBankMovement.applyResult(item, updated);
				}
				message(NetworkBankMovement.success(updated));
			}
		}
		paint();
		// The server state is always reloaded afterwards, including after errors and invalid
		// replies.
		loadRequests(false);
	}

	/**
	 * The item is the object captured when the row was painted, so the pending and canDecide
	 * checks read the cache as it was at that paint.
	 */
	private void decide(JSONObject item, String action) {
		if (!alive() || deciding || !item.optBoolean("canDecide")
				|| !"pending".equals(item.optString("status"))) return;
		JSONObject body = new JSONObject();
		String kind = item.optString("kind");
		boolean creation = "creation".equals(kind);
		boolean affiliation = "affiliation".equals(kind);
		// Affiliation, creation and membership requests each post to their own endpoint and send a
		// differently named id field.
		String path = affiliation
				? "/api/union/applications/affiliate/decision"
				: creation
						? "/api/union/applications/decision"
						: "/api/union/membership-requests/decision";
		try {
			// expectedVersion carries the cached version, which lets the server detect a request
			// that has already changed.
			body.put(affiliation ? "affiliationRequestId"
					: creation ? "applicationId" : "membershipRequestId",
				item.getString("id")).put("expectedVersion", item.getLong("version"))
				.put("decision", action);
			// Only creation and membership decisions send an empty reason.
			if (!affiliation) body.put("reason", "");
		} catch (JSONException impossible) {
			return;
		}
		// Like the bank path, the captured scope lets a reply from a previous mailbox trigger a
		// reload instead of a local update.
		int scope = requestScope;
		deciding = true;
		paint();
		api.mutate(actor, path, body, (result, error) -> {
			deciding = false;
			if (!alive()) return;
			if (scope != requestScope) {
				loadRequests(false);
				return;
			}
			if (error == null) {
				// The reply object's name follows the kind, in the same way as the path and the id
				// field.
				JSONObject decision = result.optJSONObject(affiliation
						? "affiliationRequest"
						: creation ? "application" : "request");
				// A reply for another id, or none at all, is not trusted; the list is reloaded
				// instead.
				if (decision == null
						|| !item.optString("id").equals(decision.optString("id"))) {
					loadRequests(false);
					return;
				}
				try {
					/* Copy the cached item and overlay the decided fields. */
					JSONObject decided = new JSONObject(item.toString());
					decided.put("status", decision.getString("status"));
					decided.put("version", decision.getLong("version"));
					decided.put("decidedAt", decision.getLong("decidedAt"));
					decided.put("canDecide", false);
					requests.put(item.optString("id"), decided);
				} catch (JSONException impossible) {
					loadRequests(false);
					return;
				}
				// Both counts drop by one locally and never go below zero; the reload that follows
				// brings back the server's numbers.
				if (pendingActions > 0) pendingActions -= 1;
				if (badgeActions > 0) {
					badgeActions -= 1;
					onPendingCount.accept(badgeActions);
				}
				message(action.equals("approve")
					? "Solicitud aceptada." : "Solicitud rechazada.");
				paint();
				loadRequests(false);
				return;
			}
			message(error.getMessage());
			paint();
			// Only conflict and forbidden replies reload the list; other errors keep the cached
			// rows.
			if (error.status == 409 || error.status == 403) loadRequests(false);
		});
	}

	/**
	 * This path captures no scope. Its reply reloads both requests and notices through
	 * invalidate().
	 */
	private void retryDecision(String recordId) {
		if (!alive() || deciding) return;
		deciding = true;
		paint();
		if (!api.retryNotificationDecision(actor, recordId, (result, error) -> {
			deciding = false;
			if (!alive()) return;
			message(error == null ? "Solicitud comprobada."
					: error.getMessage());
			paint();
			// invalidate reloads the request pages and either starts a notice reload or, if one is
			// running, queues it.
			invalidate();
		})) {
			// The API refused to start a retry and no callback will clear deciding, so it is reset
			// here.
			deciding = false;
			message("Espera a que se confirme la acción actual.");
			paint();
		}
	}

	/**
	 * On the notices tab all bank notices and only pending club requests are
	 * listed; on the requests tab only pending bank notices and all club
	 * requests.
	 */
	private int addRequests(LinearLayout parent, boolean noticeMode) {
		// The returned count lets paint decide whether to show the empty-list text.
		int painted = 0;
		for (JSONObject item : requests.values()) {
			if (item != null
					&& "network-bank".equals(item.optString("kind"))) {
				if (!noticeMode
						&& !"pending".equals(item.optString("status"))) {
					continue;
				}
				// Bank notice rows are built by NetworkBankNotice and route button presses back to
				// decideBank.
				parent.addView(NetworkBankNotice.row(activity, colors, item,
						deciding, status -> decideBank(item, status)));
				painted++;
				continue;
			}
			// Rows lacking a UUID id or a version of at least 1 are skipped without a message.
			if (item == null
					|| !ClubProfilePolicy.uuid(item.optString("id"))
					|| item.optLong("version") < 1) continue;
			if (noticeMode && !"pending".equals(
					item.optString("status"))) continue;
			boolean creation = "creation".equals(item.optString("kind"));
			boolean affiliation =
					"affiliation".equals(item.optString("kind"));
			// Membership tags include the club id. Tags are the row identity patchRows anchors on,
			// and the base for the button tags.
			String prefix = affiliation
					? "notice.affiliation."
					: creation
							? "notice.creation."
							: "notice.membership."
									+ item.optString("clubId") + ".";
			LinearLayout card = column();
			card.setTag(prefix + item.optString("id"));
			card.setBackground(colors.tile("pending".equals(
					item.optString("status")), false));
			LinearLayout.LayoutParams cardParams =
					new LinearLayout.LayoutParams(-1, -2);
			cardParams.setMargins(0, dp(5), 0, dp(3));
			TextView title = text((affiliation
					? "Solicitud de afiliación · "
					: creation
							? "Afiliación a la Unión · "
							: "Solicitud de ingreso · ")
					+ item.optString("clubName"), 15);
			title.setTypeface(null, Typeface.BOLD);
			card.addView(title);
			if (affiliation) {
				card.addView(text("Unión solicitada · "
						+ item.optString("parentName"), 14));
			}
			String message = item.optString("message");
			String username = item.optString("username").trim();
			if (!username.isEmpty()) {
				card.addView(text("Solicitante · " + username, 14));
			}
			if (!message.isEmpty()) card.addView(text(message, 14));
			String status = item.optString("status");
			boolean pending = status.equals("pending");
			String statusText = pending ? "Pendiente"
					: status.equals("approved") ? "Aceptada" : "Rechazada";
			// The short date and time use the Spanish locale, so the format does not depend on the
			// device language.
			DateFormat format = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("es"));
			// Decided rows show decidedAt, and fall back to createdAt when the server sent no
			// decision time.
			long eventAt = pending ? item.optLong("createdAt")
					: item.optLong("decidedAt", item.optLong("createdAt"));
			card.addView(text(format.format(new Date(eventAt))
					+ " · " + statusText, 12));
			// Boolean.TRUE.equals hides the buttons when canDecide is missing or is not a boolean.
			if (pending && Boolean.TRUE.equals(item.opt("canDecide"))) {
				/* Reject and approve buttons, tagged after the card. */
				LinearLayout actions = new LinearLayout(activity);
				for (String action : new String[]{"reject", "approve"}) {
					boolean positive = action.equals("approve");
					Button button = colors.button(positive
							? "Aceptar" : "Rechazar", null, false, !positive);
					button.setOnClickListener(view -> decide(item, action));
					// Button tags extend the card tag, for example a card tag plus ".approve", so
					// each button keeps a stable identity across repaints.
					button.setTag(card.getTag() + "." + action);
					// The enabled state is fixed when the row is built; the paint that follows a
					// change to deciding rebuilds the buttons.
					button.setEnabled(!deciding);
					LinearLayout.LayoutParams params =
							new LinearLayout.LayoutParams(0, -2, 1);
					params.setMargins(dp(3), 0, dp(3), 0);
					actions.addView(button, params);
				}
				card.addView(actions);
			}
			parent.addView(card, cardParams);
			painted++;
		}
		return painted;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel; for example, 5 dp at density 2.625 gives 13.125 + 0.5,
		// which truncates to 13.
		return (int) (value
				* activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	private LinearLayout column() {
		LinearLayout result = new LinearLayout(activity);
		result.setOrientation(LinearLayout.VERTICAL);
		result.setPadding(dp(10), dp(4), dp(10), dp(4));
		return result;
	}

	private TextView text(String value, int sizeSp) {
		TextView result = colors.text(value, sizeSp, colors.ink, false);
		result.setPadding(dp(6), dp(6), dp(6), dp(6));
		return result;
	}

	private Button button(String label, Runnable action) {
		Button result = colors.button(label, null, false, false);
		result.setOnClickListener(view -> action.run());
		return result;
	}

	/**
	 * The inbox counts as alive only if it is not closed, the owner reports it current, the dialog
	 * exists and is showing, and the activity is neither finishing nor destroyed.
	 */
	private boolean alive() {
		return !closed && current.getAsBoolean() && dialog != null
				&& dialog.isShowing()
				&& !activity.isFinishing() && !activity.isDestroyed();
	}

	private boolean visible() {
		// Window focus is required, so a dialog shown over the inbox pauses read exposure.
		return alive() && dialog.getWindow() != null
				&& dialog.getWindow().getDecorView().hasWindowFocus();
	}

	public boolean isShowing() {
		return alive();
	}

	public long readRevision() {
		return state.readRevision();
	}

	/**
	 * Builds the dialog once per instance, paints the empty state, then starts the notice and
	 * request loads.
	 */
	public void open() {
		// closed is never reset, so a closed inbox cannot be opened again.
		if (closed || dialog != null && dialog.isShowing()) return;
		dialog = new ClubPanel(activity, anchor, "Bandeja de entrada", "",
				colors.dark, "notice.panel", "notice.back", true);
		LinearLayout body = dialog.body();
		section = new ClubSectionSurface(activity,
				new ClubLobbyTheme(activity, colors.dark));
		LinearLayout tabs = new LinearLayout(activity);
		noticesTab = button("Avisos", () -> selectTab(false));
		requestsTab = button("Solicitudes", () -> selectTab(true));
		noticesTab.setTag("notice.tab.notices");
		requestsTab.setTag("notice.tab.requests");
		for (Button tab : new Button[]{noticesTab, requestsTab}) {
			tab.setMinHeight(dp(44));
			tab.setTextColor(colors.muted);
			tab.setBackground(null);
			tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
		}
		section.tabs(tabs);
		status = text("", 12);
		status.setTextColor(colors.warn);
		status.setVisibility(View.GONE);
		section.addView(status);
		rows = column();
		rows.setPadding(0, 0, 0, 0);
		scroll = new ScrollView(activity);
		scroll.setFillViewport(true);
		// Every scroll event asks for an exposure check; queueSeen folds many of these into one
		// queued check.
		scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> queueSeen());
		scroll.addView(rows);
		section.addView(scroll,
				new LinearLayout.LayoutParams(-1, 0, 1));
		older = button("Ver avisos anteriores", () -> load(true));
		section.addView(older);
		moreRequests = button("Ver más solicitudes", () -> loadRequests(true));
		section.addView(moreRequests);
		body.addView(section,
				new LinearLayout.LayoutParams(-1, 0, 1));
		// Exposure timers and pending checks are dropped so no read is sent after dismissal.
		dialog.setOnDismissListener(dismissed -> {
			/* Stop all pending work once the dialog goes away. */
			closed = true;
			revision += 1;
			exposedSince.clear();
			ui.removeCallbacksAndMessages(null);
		});
		dialog.show();
		// The window exists only after show(), so the focus listener is attached after the dialog
		// appears.
		Window window = dialog.getWindow();
		if (window != null) {
			window.getDecorView().getViewTreeObserver()
					.addOnWindowFocusChangeListener(focused -> queueSeen());
		}
		scroll.getViewTreeObserver().addOnGlobalLayoutListener(this::queueSeen);
		// paint runs before the loads, so the tabs and status area appear while both requests are
		// in flight.
		paint();
		load(false);
		loadRequests(false);
	}

	/**
	 * The argument is true for the requests tab and false for notices. Selecting the tab that is
	 * already shown does nothing.
	 */
	private void selectTab(boolean requests) {
		// The requests tab cannot be chosen until a first page has made requests available.
		if (!alive() || showRequests == requests
				|| requests && !requestsAvailable) return;
		/* Exposure credit does not carry over to the other tab. */
		exposedSince.clear();
		showRequests = requests;
		scroll.scrollTo(0, 0);
		paint();
		queueSeen();
	}

	/**
	 * Only selection and text colour change; the background stays cleared as open() set it.
	 */
	private void styleTab(Button tab, boolean selected) {
		/* paint() runs often; skip tabs that are already styled. */
		if (tab.isSelected() == selected) return;
		tab.setSelected(selected);
		tab.setTextColor(selected ? colors.ink : colors.muted);
	}

	/**
	 * Marks the inbox closed before dismissing, so callbacks that run during dismissal already see
	 * alive() as false.
	 */
	public void close() {
		closed = true;
		revision += 1;
		ui.removeCallbacksAndMessages(null);
		if (dialog != null) dialog.dismiss();
	}

	/**
	 * Drops the cached requests, invalidates responses of the previous scope
	 * and reloads.
	 */
	public void scopeChanged() {
		// Clearing the cache and resetting requestsComplete hides the more button until the new
		// scope's first page arrives.
		if (!alive()) return;
		requests.clear();
		nextRequestOffset = 0;
		requestsComplete = true;
		// In-flight request pages and decisions compare against this counter and are discarded
		// after the bump.
		requestScope += 1;
		paint();
		invalidate();
	}

	/**
	 * Requests reload at once, because loadRequests queues its own refresh when a page is in
	 * flight.
	 */
	public void invalidate() {
		if (!alive()) return;
		loadRequests(false);
		// A notice load is already running, so the reload happens when its reply arrives.
		if (loading) dirty = true;
		else load(false);
	}

	/**
	 * Reloads requests and, unless a load is already running, notices, then
	 * re-checks read exposure.
	 */
	public void resync() {
		// Unlike invalidate, a notice load already running is not followed by another one.
		if (!alive()) return;
		loadRequests(false);
		if (!loading) load(false);
		queueSeen();
	}

	/** Repaints amounts after the display currency changed. */
	void currencyChanged() {
		if (alive()) paint();
	}

	private void load(boolean append) {
		// An append is refused when state reports no older page. A call made while loading is
		// dropped here; callers that need a reload set dirty themselves.
		if (!alive() || loading || append && !state.hasMore()) return;
		/*
		 * The gap flag is captured for this exact request, not read from the
		 * shared state when the response arrives.
		 */
		boolean started = append && state.nextIsGap();
		// A first-page load sends no cursor, so the server returns the newest notices.
		String cursor = append ? state.nextCursor() : null;
		/* Each load gets a new revision; older responses are ignored. */
		long token = ++revision;
		// The read revision is captured here so merge and the badge update can tell whether a read
		// acknowledgement landed during this request.
		long readBaseline = state.readRevision();
		loading = true;
		if (!noticesLoaded) message("Cargando avisos…");
		// paint re-enables the button once loading is false.
		older.setEnabled(false);
		String path = "/api/club/notifications?limit=50"
				+ (cursor == null ? "" : "&before=" + cursor);
		api.request(path, null, (result, error) -> {
			// revision changes only with a newer load or with closing, so a mismatched token marks
			// a reply nobody is waiting for.
			if (token != revision || closed) return;
			// Only the current token's reply clears loading, so a superseded reply cannot release
			// a newer load.
			loading = false;
			// The dialog is hidden but not closed; dirty asks for a reload after the next notice
			// reply.
			if (!alive()) {
				dirty = true;
				return;
			}
			if (error != null) {
				message(error.getMessage());
				paint();
				return;
			}
			try {
				/* Merge against the read revision captured before the request. */
				state.merge(NotificationState.checkedPage(result),
						append, started, readBaseline);
				noticesLoaded = true;
				// If a read acknowledgement landed during the load, the badge it already reported
				// is kept instead of this older count.
				if (readBaseline == state.readRevision()) onCount.accept(state.badge());
				message("");
				paint();
				queueSeen();
			} catch (Exception invalid) {
				/* A malformed page keeps the last view. */
				message("No se pudieron comprobar los avisos. "
						+ "Conservamos la última vista.");
				paint();
			}
			// The queued reload runs only after this reply has been painted, and only once however
			// many invalidations asked for it.
			if (dirty) {
				dirty = false;
				load(false);
			}
		});
	}

	/**
	 * The status line is left alone when the text is unchanged. It is hidden when the text is
	 * empty, and nothing happens before open() creates it.
	 */
	private void message(String text) {
		if (status != null && !text.contentEquals(status.getText())) {
			status.setText(text);
			status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the rows from the cached requests and notices and patches them
	 * into the list.
	 */
	private void paint() {
		if (!alive()) return;
		// Every paint builds a new full set of rows; patchRows matches them with the existing rows
		// by tag.
		LinearLayout painted = column();
		try {
			/* Offer recovery for a pending bank movement or decision. */
			JSONObject pending = api.pendingIntent(actor);
			String transferRequest =
					NetworkBankMovement.pendingRequest(pending);
			if (!transferRequest.isEmpty()) {
				Button retry = button("Comprobar movimiento pendiente",
						() -> retryBank(transferRequest));
				retry.setTag("notice.network-bank.retry");
				retry.setEnabled(!deciding);
				painted.addView(retry);
			}
			String request = NativeApi.notificationDecisionRequest(pending);
			if (!request.isEmpty()) {
				Button retry = button("Reintentar la decisión",
						() -> retryDecision(request));
				retry.setTag("notice.decision.retry");
				retry.setEnabled(!deciding);
				painted.addView(retry);
			}
		} catch (Exception ignored) {
			/* A corrupt pending marker must not hide the notices. */
		}
		// The count comes from the last first request page, and successful local decisions lower
		// it.
		String label = pendingActions > 0
				? "Solicitudes (" + pendingActions + ")" : "Solicitudes";
		if (!label.contentEquals(requestsTab.getText())) {
			requestsTab.setText(label);
		}
		requestsTab.setVisibility(
				requestsAvailable ? View.VISIBLE : View.GONE);
		boolean requestMode = requestsAvailable && showRequests;
		styleTab(noticesTab, !requestMode);
		styleTab(requestsTab, requestMode);
		section.select(requestMode ? requestsTab : noticesTab);
		// The second argument is true on the notices tab, which changes which request rows
		// addRequests includes.
		int actions = addRequests(painted, !showRequests);
		int items = 0;
		for (NotificationState.Item item : state.items()) {
			/* The requests tab only lists notices that open a request. */
			if (showRequests && !item.canOpenRequest()) continue;
			painted.addView(noticeRow(item));
			items++;
		}
		// The empty text waits for both sources to load, so it never flashes before the first
		// replies.
		if (noticesLoaded && requestsLoaded && items + actions == 0) {
			painted.addView(text(showRequests
					? "No tienes solicitudes."
					: "No tienes avisos.", 14));
		}
		patchRows(painted);
		// The older-notices button shows only when state has another page, and stays disabled
		// while a notice load runs.
		older.setVisibility(state.hasMore() ? View.VISIBLE : View.GONE);
		older.setEnabled(!loading);
		// The button is hidden when requests are unavailable or every page is cached.
		moreRequests.setVisibility(!requestsAvailable || requestsComplete
				? View.GONE : View.VISIBLE);
		moreRequests.setEnabled(!requestsLoading);
		// Every repaint can move rows, so exposure is checked again afterwards.
		queueSeen();
	}

	/**
	 * Chip exchange decisions need an item that can open a request and has a requested amount.
	 */
	private void decideChip(NotificationState.Item item, String action) {
		// Approving needs a remaining balance; rejecting does not.
		if (!alive() || deciding || !item.canOpenRequest()
				|| item.requested == null
				|| "approve".equals(action) && item.remaining == null) return;
		JSONObject body = new JSONObject();
		try {
			// The body names the club, the exchange and the action. The expected result is not
			// sent.
			body.put("clubId", item.clubId).put("exchangeId", item.exchangeId)
					.put("action", action);
		} catch (JSONException impossible) {
			return;
		}
		// No scope is captured here; the reply only shows a message and then reloads.
		deciding = true;
		paint();
		api.mutate(actor, "/api/union/club-tools/exchange", body,
				(result, error) -> {
					deciding = false;
					if (!alive()) return;
					message(error == null
						? "approve".equals(action) ? "Solicitud aceptada." : "Solicitud rechazada."
						: error.getMessage());
					/* Reload instead of updating the row locally. */
					invalidate();
				});
	}

	/**
	 * All tags on the row carry the notice id, so patchRows and seen can find the same notice
	 * across repaints.
	 */
	private LinearLayout noticeRow(NotificationState.Item item) {
		boolean unread = item.readAt == null;
		LinearLayout row = column();
		row.setTag("notice." + item.id);
		row.setPadding(dp(12), dp(9), dp(12), dp(9));
		TextView heading = text(item.title.isEmpty()
				? "Aviso personal" : item.title, 14);
		heading.setTag("notice.title." + item.id);
		heading.setTypeface(null, Typeface.BOLD);
		heading.setTextColor(unread ? colors.accent : colors.ink);
		heading.setPadding(dp(6), 0, dp(6), dp(3));
		row.addView(heading);
		TextView content = text(displayMessage(item), 13);
		content.setTag("notice.message." + item.id);
		content.setPadding(dp(6), 0, dp(6), dp(4));
		row.addView(content);
		LinearLayout footer = new LinearLayout(activity);
		footer.setTag("notice.details." + item.id);
		TextView date = text("Fecha: " + new SimpleDateFormat(
				"d MMM yyyy, HH:mm", Locale.forLanguageTag("es"))
				.format(new Date(item.createdAt)), 11);
		date.setTextColor(colors.muted);
		date.setPadding(dp(6), 0, dp(6), 0);
		footer.addView(date, new LinearLayout.LayoutParams(0, -2, 1));
		TextView stateText = text(unread ? "Sin leer" : "Visto", 11);
		stateText.setTag("notice.detail." + item.id);
		stateText.setTextColor(unread ? colors.accent : colors.muted);
		stateText.setPadding(dp(6), 0, dp(6), 0);
		footer.addView(stateText);
		row.addView(footer);
		// With a requested amount, the row shows the figures and inline decision buttons. Without
		// one, it offers a button that hands the item to openChipRequest.
		if (item.canOpenRequest() && item.requested != null) {
			row.addView(text("Disponible para transferir · "
					+ ChipDisplay.amount(item.available.longValue()), 13));
			row.addView(text("Solicita · "
					+ ChipDisplay.amount(item.requested.longValue()), 13));
			// A null remaining balance means approval is not possible, and the text says so
			// instead of showing a figure.
			row.addView(text(item.remaining == null
					? "Saldo insuficiente para aceptar"
					: "Te quedarían · "
							+ ChipDisplay.amount(item.remaining.longValue()), 13));
			LinearLayout actions = new LinearLayout(activity);
			for (String action : new String[]{"reject", "approve"}) {
				boolean positive = action.equals("approve");
				Button button = colors.button(positive
						? "Aceptar" : "Rechazar", null, false, !positive);
				button.setTag("notice.chip." + item.id + "." + action);
				// Approve is disabled when the balance is short; reject stays available.
				button.setEnabled(!deciding
						&& (!positive || item.remaining != null));
				button.setOnClickListener(view -> decideChip(item, action));
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(0, -2, 1);
				params.setMargins(dp(3), 0, dp(3), 0);
				actions.addView(button, params);
			}
			row.addView(actions);
		} else if (item.canOpenRequest()) {
			Button open = button("Ver solicitud", () -> {
						if (alive()) openChipRequest.accept(item);
					});
			open.setTag("notice.open." + item.id);
			row.addView(open, new LinearLayout.LayoutParams(-1, dp(44)));
		}
		row.setBackground(colors.tile(unread, false));
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(0, dp(5), 0, dp(3));
		row.setLayoutParams(params);
		return row;
	}

	/**
	 * Shows credited amounts in the current display rate and rewrites the
	 * chip amount inside known server messages when the display differs from
	 * plain chips.
	 */
	private static String displayMessage(NotificationState.Item item) {
		// Credit notices with a credited amount are rebuilt from that number rather than from the
		// server text.
		if (item.creditedAmount != null
				&& ("wallet-credit".equals(item.kind)
						|| "club-chip-credit".equals(item.kind))) {
			try {
				// transferUnits converts the amount from the notice's denomination version to the
				// current rate's money version before it is formatted.
				return "Recibiste " + ChipDisplay.amount(ChipDisplay.transferUnits(
						item.creditedAmount.longValue(), item.amountDenominationVersion,
						ChipDisplay.currentRate().moneyVersion))
					+ (item.clubName.isEmpty() ? "." : " en "
						+ item.clubName + ".");
			} catch (ArithmeticException overflow) {
				// A converted amount that overflows long shows a generic line instead of a wrong
				// figure.
				return "Recibiste una recarga. Revisa tu saldo para ver el importe.";
			}
		}
		boolean redenominated = ChipDisplay.currentRate().moneyVersion == 2;
		// Messages are rewritten only after a redenomination, for a foreign display, or for
		// bolita-win; otherwise the server text is shown as is.
		if (!redenominated && !ChipDisplay.isForeign()
				&& !"bolita-win".equals(item.kind)) {
			return item.message;
		}
		// These defaults apply to kinds whose case leaves one of them unchanged, such as
		// club-chip-credit, which keeps the default prefix.
		String before = "Recibiste ";
		String after = " en ";
		// Kinds without a case here keep the server text unchanged.
		switch (item.kind) {
			case "union-request":
				before = "(?:[A-Za-z0-9_-]{3,24}|Una cuenta (?:retirada|eliminada)) solicita ";
				after = "\\.$";
				break;
			case "club-chip-request":
				before = "(?:[A-Za-z0-9_-]{3,24}|Una cuenta (?:retirada|eliminada)) (?:pide|pidió) ";
				break;
			case "wallet-debit":
				before = "Se retir(?:aron|ó) ";
				after = " disponibles?\\.(?: |$)";
				break;
			case "club-chip-debit":
				before = "(?:[A-Za-z0-9_-]{3,24}|Una cuenta (?:retirada|eliminada)) retiró ";
				after = " de tu saldo en ";
				break;
			case "general":
				before = "La Unión (?:acreditó|retiró) ";
				after = " de transferencias vinculadas a tu club\\.";
				break;
			case "club-chip-credit":
				after = " de ";
				break;
			case "bolita-win":
				before = "Ganaste ";
				after = " en Sorteos\\.";
				break;
			// request-rejected sets its own suffix, then shares the prefix with
			// club-chip-rejected, which keeps the default " en ".
			case "request-rejected":
				after = " fue rechazada\\.$";
				/* falls through */
			case "club-chip-rejected":
				before = "Tu solicitud de ";
				break;
			case "wallet-credit":
				before = "Se acredit(?:aron|ó) ";
				after = "\\.(?: |$)";
				break;
			default:
				return item.message;
		}
		// Group 1 is the amount with its unit and group 2 is the bare number, for example "1.250,5
		// fichas".
		Matcher matcher = Pattern.compile("^" + before
				+ "((\\d+(?:\\.\\d{3})*(?:,\\d{1,2})?) fichas?)" + after)
				.matcher(item.message);
		if (!matcher.find()) return item.message;
		// Dot thousands separators are removed and the decimal comma becomes a dot, so "1.250,5"
		// parses as 1250.5. Scaled by five that is 6252.5.
		BigDecimal amount = new BigDecimal(matcher.group(2)
				.replace(".", "").replace(',', '.'));
		/* Amounts of the first denomination are scaled to the current one. */
		BigDecimal shown = redenominated && item.amountDenominationVersion == 1
				? amount.multiply(BigDecimal.valueOf(5L)) : amount;
		// Only the amount is replaced; the text before and after it is kept as the server sent it.
		return item.message.substring(0, matcher.start(1))
				+ ChipDisplay.amount(shown)
				+ item.message.substring(matcher.end(1));
	}

	/**
	 * Patches the painted rows into the list and keeps the first visible
	 * tagged row at the same screen position.
	 */
	private void patchRows(LinearLayout target) {
		// The scroll offset at patch time. Both the anchor search and the later correction use
		// this value.
		final int exposedY = scroll.getScrollY();
		View anchor = null;
		// At the top of the list no anchor is needed, because new rows can grow downward without
		// moving what is visible.
		if (exposedY > 0) {
			for (int index = 0; index < rows.getChildCount(); index++) {
				View row = rows.getChildAt(index);
				/* Untagged children are decorative, never anchor identity. */
				if (row.getTag() != null && row.getBottom() > exposedY) {
					anchor = row;
					break;
				}
			}
		}
		final View kept = anchor;
		// The anchor's top before the patch; the correction adds how far it moved.
		final int beforeTop = kept == null ? 0 : kept.getTop();
		// Each patch takes a new frame number, so only the latest patch's pre-draw listener
		// corrects the scroll.
		final long frame = ++layoutRevision;
		// The flag passed to NativeRows.patch is true when an anchor was found or when system
		// animations are turned off.
		NativeRows.patch(rows, target,
				anchor != null || !ValueAnimator.areAnimatorsEnabled());
		// Without an anchor, the patch alone is enough and no pre-draw correction is registered.
		if (kept == null) return;
		rows.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener is one-shot and removes itself on the first draw.
						if (rows.getViewTreeObserver().isAlive()) {
							rows.getViewTreeObserver()
									.removeOnPreDrawListener(this);
						}
						/* A newer patch or external scroll supersedes this. */
						if (frame == layoutRevision
								&& kept.getParent() == rows
								&& scroll.getScrollY() == exposedY) {
							// The shift in the anchor's top is added to the scroll. For example,
							// scroll 300 with the top moving from 250 to 400 gives 450.
							scroll.scrollTo(0,
									exposedY + kept.getTop() - beforeTop);
						}
						// Returning true lets the current frame draw even when no correction was
						// applied.
						return true;
					}
				});
	}

	private void queueSeen() {
		// Pending checks are cancelled first, so many scroll and layout callbacks end in at most
		// one queued check.
		ui.removeCallbacks(checkExposure);
		// On the requests tab, notices are not marked read, so any dwell time gathered so far is
		// dropped.
		if (!visible() || showRequests) {
			/* Neither hidden UI nor another tab may carry exposure credit. */
			exposedSince.clear();
			return;
		}
		ui.post(checkExposure);
	}

	/**
	 * Runs on the main thread from queueSeen or from a timed repost, checks which rows are
	 * exposed, and marks the ones whose dwell time has passed.
	 */
	private void seen() {
		if (!visible() || showRequests) {
			exposedSince.clear();
			return;
		}
		long now = SystemClock.uptimeMillis();
		JSONArray ready = new JSONArray();
		// Only unread notices loaded into state are candidates; notices that are already read
		// never start a timer.
		JSONArray unread = state.unreadLoaded();
		// Collects every key found exposed in this pass. The dwell map is then cut down to these
		// keys.
		Set<String> nonces = new HashSet<>();
		/*
		 * A row counts as exposed when at least half of it, or half of the
		 * viewport, is visible.
		 */
		Rect rect = new Rect();
		// The viewport height excludes padding; a zero or negative height shows no rows as
		// exposed.
		int height = scroll.getHeight() - scroll.getPaddingTop()
				- scroll.getPaddingBottom();
		/*
		 * The dwell check is rescheduled by time, so exposure can elapse
		 * without another scroll callback.
		 */
		long next = Long.MAX_VALUE;
		/* Unread bank notices use the same exposure rule as notices. */
		for (JSONObject item : requests.values()) {
			// Only network-bank rows whose readAt is still null are checked; club request rows are
			// never marked read.
			if (!"network-bank".equals(item.optString("kind"))
					|| !item.isNull("readAt")) continue;
			String id = item.optString("id");
			String tag = "notice.network-bank." + id;
			View view = rows.findViewWithTag(tag);
			if (view == null || view.getHeight() == 0 || height <= 0
					|| !view.isShown() || !view.getGlobalVisibleRect(rect)
					|| rect.height() * 2 < Math.min(view.getHeight(), height)) continue;
			nonces.add(tag);
			// The first time a row is seen is kept, so repeated checks do not restart its dwell.
			long since = exposedSince.computeIfAbsent(tag, key -> now);
			long due = since + READ_EXPOSURE_MS;
			if (now >= due) {
				// Bank notices are read one by one and do not wait for a batch mark already in
				// flight.
				readBankNotice(id, item.optLong("version"));
			} else {
				next = Math.min(next, due);
			}
		}
		// Notice rows are found by the "notice." tag that noticeRow sets.
		for (int item = 0; item < unread.length(); item++) {
			String id = unread.optString(item);
			View view = rows.findViewWithTag("notice." + id);
			/* Unattached/unmeasured/off-viewport rows have no exposure. */
			if (view == null || view.getHeight() == 0 || height <= 0
					|| !view.isShown() || !view.getGlobalVisibleRect(rect)
					|| rect.height() * 2 < Math.min(view.getHeight(), height)) continue;
			nonces.add(id);
			long since = exposedSince.computeIfAbsent(id, key -> now);
			long due = since + READ_EXPOSURE_MS;
			if (now >= due) ready.put(id);
			else next = Math.min(next, due);
		}
		/* Remove hidden/recycled rows; a fresh row must prove its own dwell. */
		exposedSince.keySet().retainAll(nonces);
		// postAtTime uses the uptime clock, the same clock as now, so the check fires when the
		// earliest row becomes due.
		if (next != Long.MAX_VALUE) ui.postAtTime(checkExposure, next);
		// Only one batch mark runs at a time. Rows that are ready keep their exposure, so a later
		// check sends them.
		if (marking || ready.length() == 0) return;
		JSONObject body = new JSONObject();
		try {
			body.put("ids", ready);
		} catch (JSONException impossible) {
			return;
		}
		// The ready ids are captured by the reply callback, so acknowledge checks exactly the
		// batch that was sent.
		marking = true;
		api.request("/api/club/notifications/read", body, (result, error) -> {
			marking = false;
			if (!alive()) return;
			if (error != null) {
				message(error.getMessage());
				return;
			}
			// The acknowledgement is stamped with wall-clock time, not the uptime clock used for
			// dwell.
			if (!state.acknowledge(result, ready, System.currentTimeMillis())) {
				message("No se confirmó que los avisos estén vistos. "
					+ "No quitamos los pendientes.");
				return;
			}
			// onRead runs before the badge update, and only after state accepted the
			// acknowledgement.
			onRead.run();
			onCount.accept(state.badge());
			message("");
			paint();
			queueSeen();
		});
	}

	/**
	 * Bank notices are marked one at a time, keyed by id and version, separately from the notice
	 * batch.
	 */
	private void readBankNotice(String id, long version) {
		// The same version is not read twice at once, but a newer version can start its own read.
		if (Long.valueOf(version).equals(readingBankNotices.get(id))) {
			return;
		}
		/* Skip further reads of this version while one is in flight. */
		readingBankNotices.put(id, version);
		// The scope is captured so a reply from an earlier mailbox does not write into the current
		// cache.
		int scope = requestScope;
		api.clubNetworkBankRead(actor, id, version, (result, error) -> {
			// The in-flight marker is cleared only if it still belongs to this version.
			if (Long.valueOf(version).equals(readingBankNotices.get(id))) {
				readingBankNotices.remove(id);
			}
			// An error or an unconfirmed acknowledgement leaves the row unread. A later exposure
			// check can send it again, because the in-flight marker has already been cleared.
			if (!alive() || scope != requestScope || error != null
					|| !NetworkBankMovement.readAcknowledged(
						result, id, version)) return;
			JSONObject item = requests.get(id);
			// The cache may have been refreshed, a newer version may be present, or the notice may
			// already be read; only the exact unread version is marked.
			if (item == null || item.optLong("version") != version
					|| !item.isNull("readAt")) return;
			try {
				item.put("readAt", result.getLong("readAt"));
			} catch (JSONException impossible) {
				return;
			}
			// After marking the row locally, the list is reloaded to get the server's view.
			loadRequests(false);
		});
	}
}
