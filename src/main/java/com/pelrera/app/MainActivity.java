/*
 * Hosts every screen of the app inside one FrameLayout stage, swapping in the sign-in form, the
 * home or one area at a time; showArea records the close callback that runs when that area is
 * left. A generation counter, moved at each sign-in and sign-out, backs the current() suppliers
 * that every asynchronous reply checks before touching views, so replies meant for an older
 * sign-in are dropped. A two-second tick in the foreground polls live events, pending admissions
 * and the open card table, and live topics fan out to whichever panels are open. The seat queue,
 * table PINs, voice admission and location retries live here, and areas and helper classes call
 * back into them.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start of the app: signs in, shows the home with one entry per area, opens each area's screen and
 * holds what the screens share (seat queue, table PINs, voice, microphone and location).
 */
public class MainActivity extends Activity {
    /**
     * Implemented by BuyMorePayload, which calls back into buyMorePayload; the interface only
     * fixes the no-argument shape that the dialog's tap handler needs.
     */
    interface PayloadBuilder { JSONObject build(); }
    /**
     * Takes the three filter inputs together; lobbyFilters calls it with all of them on every
     * change, so an implementation can replace its whole filter state each time instead of
     * tracking which input moved.
     */
    interface LobbyFilter { void apply(boolean playingOnly, boolean hideFull, String search); }

    /**
     * Request codes matched by equality in onRequestPermissionsResult and onActivityResult; a
     * value equal to one of the other codes checked there (TableVoice, RoulettePanel,
     * TableMicrophonePermission, TableLocationPermission, RechargeNotifications, ClubLogoEditor)
     * would send one result to two handlers.
     */
    private static final int CHESS_VOICE_REQUEST = 6403;
    private static final int DOMINO_PERMISSION_REQUEST = 6404;
    private static final int PROFILE_PHOTO_REQUEST = 6060;

    /**
     * Main-looper handler for the tick loop and the balance refresh, so both run on the UI thread
     * and may touch views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks(tick) in start, onResume and onPause removes exactly
     * what was posted; a fresh this::tick would not match, and two loops could run.
     */
    private final Runnable tick = this::tick;
    /**
     * Token passed to postAtTime, so removeCallbacksAndMessages(balanceRefresh) cancels only the
     * pending balance refresh and leaves the tick alone.
     */
    private final Object balanceRefresh = new Object();
    private final HomeThemeSession themeSession = new HomeThemeSession();
    /**
     * paintLobbyStatus shows the turn toast only when claim on this gate grants it, so repeated
     * status reads of one turn do not each toast.
     */
    private final LobbyGameStatus.TurnGate turnGate = new LobbyGameStatus.TurnGate();
    /**
     * liveRevision is the after= cursor of readLive; it moves to each event LiveRevision accepts
     * and returns to "" together with live.reset() at sign-out, so the next account reads from the
     * start.
     */
    private final LiveRevision live = new LiveRevision();
    private String liveRevision = "";
    /**
     * The connection state last passed on, so liveConnection notifies the panels only when it
     * flips, not on every two-second poll.
     */
    private boolean liveConnected;
    private final CasinoTableLobby.Session casinoSession = new CasinoTableLobby.Session();
    private final SeatProfilePhotos.Cache photoCache = new SeatProfilePhotos.Cache();
    /**
     * Messages of failed queue attempts, keyed "game:roomId" (e.g. "chess:" followed by the room
     * id); a successful queue removes its key and sign-out clears them all.
     */
    private final HashMap<String, String> queueProblems = new HashMap<>();
    private SecureStore secure;
    private NativeApi api;
    private ClubLobbyTheme theme;
    private FrameLayout stage;
    /**
     * actor is "" while signed out, which alive() reads as not alive; bolitaPeriod carries the
     * bolita selection from one bolita screen to the next.
     */
    private String actor = "", username = "", bolitaPeriod = "";
    /**
     * capabilities starts as an empty object, so a lookup such as automaticSeating reads false
     * before the first capabilities reply instead of failing on null.
     */
    private JSONObject account, capabilities = new JSONObject(), union, lobbyStatus;
    private boolean dark, foreground, voiceAdmitted, queueBusy;
    /**
     * tableCount stays -1 until a lobby overview supplies a total, goes back to -1 at sign-out,
     * and is handed to the union panel as it is.
     */
    private int unread, tableCount = -1;
    /** The last online count read and the club it was read for (null before the first read), kept by the repainted club tray. */
    private Integer online;
    private String onlineClubId;
    /**
     * generation counts sign-ins and sign-outs and backs current(); balanceGeneration counts
     * balance loads, so only the newest load may paint or reschedule.
     */
    private long generation, balanceGeneration;
    /**
     * The latest seat-queue entry read from the server, or null; seated() replaces it, and the
     * queue helpers read game, rooms, status and position from it.
     */
    private TableSeating seating;
    /** The "seating" topic told of a change the entry has not been read for yet. */
    private boolean seatingUnread;
    private TablePinAccess pins;
    private TableMicrophonePermission microphone;
    private TableLocationPermission location;
    private RechargeNotifications recharges;
    private ModerationPanel moderation;
    private PersistentViewCache viewCache;
    private DominoSeatRecovery seatRecovery;
    private OwnDebtBadge debtBadge;
    private TextView balance, lobbyLine;
    private View home;
    private DominoLobby dominoLobby;
    private DominoOnline dominoOnline;
    private DominoPreview localDomino;
    private PracticeLobby practice;
    private CasinoTableLobby casino;
    private BaccaratSharedPanel baccarat;
    private ChessPanel chess;
    private ChessLobbyPreview chessPreview;
    private BolitaLobby bolita;
    private SportsPanel sports;
    private RoulettePanel roulette;
    private ClubToolsPanel clubTools;
    private UnionPanel unionPanel;
    private ClubNetworkSession network;
    private NotificationInbox inbox;
    private TableView cardView;
    private SeatProfilePhotos cardPhotos;
    private LinearLayout cardActions;
    private JSONObject cardRoom;
    private boolean cardSqueeze;
    /**
     * After a rejected seat request, cardSeatRefresh holds seating until a newer state has been
     * checked, and cardSeatTerms keeps the room as it was at the rejection, to compare the entry
     * terms against.
     */
    private CardSeatRefresh cardSeatRefresh;
    private JSONObject cardSeatTerms;
    private NativeCardDraft cardDraft;
    private CardStrip cardStrip;
    /**
     * Ids of table chat messages already shown; Set.add returns false for a repeat, and that is
     * what limits each message to one bubble.
     */
    private final java.util.Set<String> cardMessages = new java.util.HashSet<>();
    private NativeTableSound cardSound;
    /**
     * cardTurn is the last own-turn key from TableCuePolicy.ownTurn ("" when it is not the own
     * turn), and cardTurnAt the uptime when that key last changed, passed to ownTurnCue for the
     * pulse.
     */
    private String cardTurn = "";
    private long cardTurnAt;
    /**
     * cardPreselected names the armed preselect choice ("check" or "fold") for the checkmark on
     * its button; it is set to null whenever cardPreselection is no longer armed.
     */
    private final NativeControls.Preselection cardPreselection = new NativeControls.Preselection();
    private String cardPreselected;

    // ---- start, account ----

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        secure = new SecureStore(this);
        // The API client is built on the secure store, so the store has to exist first.
        api = new NativeApi(secure);
        api.attachSeatDiagnostics(this);
        // The stored appearance is read before the theme and the stage are built, so the very
        // first screen already uses it.
        dark = getSharedPreferences("appearance", MODE_PRIVATE).getBoolean("darkHome", false);
        theme = new ClubLobbyTheme(this, dark);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(theme.palette.page);
        setContentView(stage);
        pins = new TablePinAccess(this);
        // The suppliers read foreground and actor at each call, so the permission helpers follow
        // later sign-ins and pauses without being rebuilt.
        microphone = new TableMicrophonePermission(this, () -> foreground, this::dialog);
        location = new TableLocationPermission(this, api, () -> actor, () -> foreground, this::dialog, this::toast);
        // Location statuses go to whichever table is open at that moment, domino or cards; a
        // closed table's field is null and is skipped.
        location.onStatuses(status -> {
            if (dominoOnline != null) dominoOnline.locationStatus(status);
            if (cardView != null) cardView.locationStatus(status);
        });
        recharges = new RechargeNotifications(this, api, secure, () -> actor, () -> foreground && alive(),
                () -> account != null);
        viewCache = new PersistentViewCache(this);
        seatRecovery = new DominoSeatRecovery(this, secure);
        // start sets actor synchronously when a session is stored, so openRechargeNotice can match
        // a notification's actor at launch; account is still null then, so only
        // recharges.invalidate runs.
        start();
        openRechargeNotice(getIntent());
    }

    /**
     * False after destruction, or once signOut has set actor to "".
     */
    private boolean alive() { return !isDestroyed() && !actor.isEmpty(); }

    /** Current while the same sign-in lasts. */
    private BooleanSupplier current() {
        // The generation is captured now and compared on every call: a supplier made at generation
        // 3 reads false once signOut moves it to 4, even if the same user then signs in again.
        long signedIn = generation;
        return () -> alive() && signedIn == generation;
    }

    private void start() {
        JSONObject user = null;
        String session = null;
        // A failure reading or parsing either stored value leaves session or user null, which the
        // check below treats as no account.
        try {
            session = secure.get("session");
            user = new JSONObject(secure.get("user"));
        } catch (Exception missing) {
            // No stored account: the sign-in form is shown.
        }
        // The stored user must also carry an id that ClubProfilePolicy.uuid accepts; otherwise the
        // sign-in form shows as if nothing were stored.
        if (session == null || user == null || !ClubProfilePolicy.uuid(user.optString("id"))) {
            showSignIn();
            return;
        }
        actor = user.optString("id");
        username = user.optString("username");
        // Moved before moderation and debtBadge take current(), so their suppliers belong to this
        // sign-in and every reply meant for an earlier one is now stale.
        generation++;
        moderation = new ModerationPanel(this, api, actor, current());
        debtBadge = new OwnDebtBadge(this, api, actor, false, current());
        FirebaseRecharge.connect(this);
        recharges.connected();
        // Removing before posting keeps a single tick loop even when start runs again after
        // authenticate.
        ui.removeCallbacks(tick);
        ui.post(tick);
        stage.removeAllViews();
        stage.addView(text("Cargando tu cuenta…", 16), new FrameLayout.LayoutParams(-1, -2));
        // Dropping the old home makes showHome build a new one for this account instead of
        // reattaching the previous user's views.
        home = null;
        // The account is read first, then the capabilities, then the home shows; a failed
        // capabilities read falls back to an empty object instead of keeping the home from
        // showing.
        readAccount(() -> api.request("/api/native/capabilities", null, (features, error) -> {
            capabilities = features == null ? new JSONObject() : features;
            showHome();
            // A domino seat kept from before a restart is offered back at once.
            String room = seatRecovery.room(actor);
            if (!room.isEmpty()) {
                toast(seatRecovery.message(actor));
                returnToDomino(room, seatRecovery.occupancy(actor));
            }
        }));
    }

    /**
     * Reads the table by room id and, while still on the same sign-in, opens a new domino area in
     * the given seat occupancy; a read error only toasts.
     */
    private void returnToDomino(String room, String occupancy) {
        BooleanSupplier current = current();
        api.dominoRequest(actor, "/api/domino/table?roomId=" + room, null, (table, error) -> {
            if (!current.getAsBoolean()) return;
            if (error != null) toast(error.getMessage());
            else dominoTable().startExistingSeat(table, occupancy);
        });
    }

    /**
     * A 401 signs out and then never runs; any other error keeps the previous account and still
     * runs then.
     */
    private void readAccount(Runnable then) {
        BooleanSupplier current = current();
        api.request("/api/auth/session", null, (value, error) -> {
            if (!current.getAsBoolean()) return;
            if (error != null && error.status == 401) {
                signOut();
                return;
            }
            if (value != null) {
                account = value;
                // The whole session goes to acceptUsdBasis; currencyChanged runs only when select
                // returns true for the rate read from the account's display currency, "MN" when
                // none is given.
                ChipDisplay.acceptUsdBasis(value);
                if (ChipDisplay.select(ChipDisplay.readRate(value, value.optString("displayCurrency", "MN"))))
                    currencyChanged();
            }
            // balance is null until the home is built, e.g. during the first account read after
            // sign-in.
            if (balance != null) paintBalance();
            then.run();
        });
    }

    /**
     * Only open panels are told; the field of a closed area is null.
     */
    private void currencyChanged() {
        if (dominoLobby != null) dominoLobby.currencyChanged();
        if (dominoOnline != null) dominoOnline.currencyChanged();
        if (chess != null) chess.currencyChanged();
        if (baccarat != null) baccarat.currencyChanged();
        if (bolita != null) bolita.currencyChanged();
        if (network != null) network.currencyChanged();
        if (inbox != null) inbox.currencyChanged();
        if (cardView != null) cardView.updateCurrencyDisplay();
    }

    private void showSignIn() {
        // All open areas close first, so nothing of a previous account stays on or behind the
        // form.
        closeAreas();
        LinearLayout form = column();
        form.setPadding(dp(24), dp(48), dp(24), dp(24));
        TextView title = text("Pelrera", 26);
        title.setGravity(Gravity.CENTER);
        form.addView(title);
        EditText name = field("Usuario", "signin.username", InputType.TYPE_CLASS_TEXT);
        EditText password = field("Contraseña", "signin.password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(name);
        form.addView(password);
        RegisterCurrencyPicker picker = new RegisterCurrencyPicker(this);
        Button currency = button("Moneda preferida", "signin.currency", null);
        currency.setOnClickListener(view -> picker.open(currency));
        // Loading null options first gives the picker something to show until the currencies reply
        // arrives; that reply has no sign-in to check and fills the picker whenever it comes.
        picker.loadOptions(currency, null);
        api.request("/api/auth/currencies", null, (options, error) -> {
            if (options != null) picker.loadOptions(currency, options);
        });
        TextView status = text("", 14);
        status.setTag("signin.status");
        // Both buttons read the fields at tap time, so one form serves login and register.
        form.addView(button("Entrar", "signin.login", () -> authenticate("/api/auth/login",
                json("username", name.getText().toString(), "password", password.getText().toString()), status)));
        form.addView(text("¿No tienes cuenta? Elige usuario, contraseña y moneda.", 13));
        form.addView(currency);
        form.addView(button("Crear cuenta", "signin.register", () -> authenticate("/api/auth/register",
                json("username", name.getText().toString(), "password", password.getText().toString(),
                        "currency", picker.selectedCode()), status)));
        form.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        stage.removeAllViews();
        stage.addView(scroll);
    }

    /**
     * On success the session and user go into the secure store, and start reads them back from
     * there; the store is the only hand-off between the two.
     */
    private void authenticate(String route, JSONObject body, TextView status) {
        status.setText("Comprobando…");
        api.request(route, body, (result, error) -> {
            // Only destruction is checked, since before sign-in there is no generation to compare.
            if (isDestroyed()) return;
            JSONObject user = result == null ? null : result.optJSONObject("user");
            // A reply counts only with a user object and a non-empty session; anything else shows
            // the error or the generic message and stores nothing.
            if (error != null || user == null || result.optString("session").isEmpty()) {
                status.setText(error != null ? error.getMessage() : "El servidor no confirmó la cuenta.");
                return;
            }
            try {
                secure.put("session", result.optString("session"));
                secure.put("user", user.toString());
            } catch (Exception failed) {
                status.setText("No se pudo guardar la sesión en este teléfono.");
                return;
            }
            start();
        });
    }

    private void signOut() {
        try {
            // Writing null to both keys is what makes the next start find no session.
            secure.put("session", null);
            secure.put("user", null);
        } catch (Exception ignored) {
            // A store that cannot be written cannot be read either: the next start signs in again.
        }
        closeAreas();
        actor = "";
        // Moving the generation turns every pending reply of this account stale before the fields
        // below are cleared.
        generation++;
        account = null;
        union = null;
        unread = 0;
        tableCount = -1;
        seating = null;
        voiceAdmitted = false;
        queueProblems.clear();
        live.reset();
        liveRevision = "";
        // PINs, chip display, recharge binding and live cursor are all per account and go back to
        // their empty state here.
        pins.clear();
        ChipDisplay.reset();
        recharges.bind("");
        showSignIn();
    }

    private void openRechargeNotice(Intent intent) {
        // Ignored unless the intent is the recharge-open action and names the signed-in actor;
        // with no account read yet, only the recharge cache is invalidated.
        if (intent == null || !RechargeNotifications.ACTION_OPEN.equals(intent.getAction())) return;
        if (!actor.equals(intent.getStringExtra(RechargeNotifications.EXTRA_ACTOR))) return;
        recharges.invalidate();
        // The account is read again, so the toast shows the balance after the recharge, on the
        // home.
        if (account != null) readAccount(() -> {
            home();
            toast("Saldo · " + ChipDisplay.amount(account.optLong("walletBalance")));
        });
    }

    // ---- home ----

    private void showHome() {
        if (!alive()) return;
        boolean stored = getSharedPreferences("appearance", MODE_PRIVATE).getBoolean("darkHome", false);
        // A return home with unchanged appearance keeps the home already built.
        if (themeSession.begin(stored == dark) || home == null) {
            dark = stored;
            theme = new ClubLobbyTheme(this, dark);
            stage.setBackgroundColor(theme.palette.page);
            home = buildHome();
        }
        // The same home view is reattached here, so its texts and tagged views survive a visit to
        // an area.
        stage.removeAllViews();
        stage.addView(home);
        // Every return home refreshes the unread count and runs union, balances and lobby status
        // in that order; balances need the union first, because the active club id comes from it.
        readUnread();
        readUnion(() -> loadLobbyBalances(this::readLobbyStatus));
    }

    /**
     * The tags given here (home.club, home.clubs, home.balance, home.inbox, home.lobby) are how
     * later paints find these views with findViewWithTag.
     */
    private View buildHome() {
        LinearLayout list = column();
        list.setPadding(dp(16), dp(12), dp(16), dp(24));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("Hola, " + username, 20), new LinearLayout.LayoutParams(0, -2, 1));
        Button notices = button("Avisos", "home.inbox", null);
        notices.setOnClickListener(this::openUnifiedInbox);
        header.addView(notices);
        Button profile = button("Perfil", "home.profile", null);
        profile.setOnClickListener(this::openProfileMenu);
        header.addView(profile);
        list.addView(header);
        LinearLayout club = new LinearLayout(this);
        club.setTag("home.club");
        club.setGravity(Gravity.CENTER_VERTICAL);
        list.addView(club);
        FrameLayout clubPages = new FrameLayout(this);
        clubPages.setTag("home.clubs");
        list.addView(clubPages);
        balance = text("", 16);
        balance.setTag("home.balance");
        list.addView(balance);
        // The debt badge is created once per sign-in and reused by every rebuilt home, so its view
        // is taken off any previous home before it is added.
        list.addView(detach(debtBadge.view()));
        lobbyLine = text("", 13);
        lobbyLine.setTag("home.lobby");
        list.addView(lobbyLine);
        // Entries appear in call order, and each button's tag is "home.entry." plus its key.
        entry(list, "domino", "Dominó", this::showDomino);
        entry(list, "domino.bots", "Dominó contra bots", this::showLocalDomino);
        entry(list, "practice", "Práctica de dominó", this::showPractice);
        entry(list, "chess", "Ajedrez", this::showChess);
        entry(list, "cards", "Mesas de cartas", this::showCards);
        entry(list, "baccarat", "Bacará compartido", this::showBaccarat);
        entry(list, "casino", "Casino de práctica", this::showCasino);
        entry(list, "bolita", "Bolita y sorteos", this::showBolita);
        // The roulette entry exists only if RoulettePanel.available says so when the home is
        // built; a later change shows only after a rebuild.
        if (RoulettePanel.available(this)) entry(list, "roulette", "Ruleta", this::showRoulette);
        entry(list, "sports", "Deportes", this::showSports);
        entry(list, "clubs", "Clubes", this::showClubs);
        entry(list, "union", "Unión", this::showUnion);
        entry(list, "network", "Red de clubes", this::showNetwork);
        entry(list, "counter", "Contador", this::showCounter);
        ScrollView scroll = new ScrollView(this);
        scroll.setTag("home.scroll");
        scroll.addView(list);
        return scroll;
    }

    private void entry(LinearLayout list, String key, String label, Runnable open) {
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(-1, -2);
        spacing.topMargin = dp(8);
        list.addView(button(label, "home.entry." + key, open), spacing);
    }

    private void paintBalance() {
        // Needs both the account and the balance view; with either missing, the text stays as it
        // is.
        if (account != null && balance != null)
            balance.setText("Saldo · " + ChipDisplay.amount(account.optLong("walletBalance")));
    }

    /**
     * Reads the union with nothing to run afterwards.
     */
    private void readUnion() { readUnion(() -> { }); }

    /** Reads the union and the active club; then runs once it is known (or could not be read). */
    private void readUnion(Runnable then) {
        // Both overloads share this handling: a stale reply is dropped entirely, but after an
        // error then still runs.
        BooleanSupplier current = current();
        api.request("/api/union", null, (value, error) -> {
            if (!current.getAsBoolean()) return;
            if (value != null) {
                // The whole reply replaces the old union; activeClub and activeClubId are derived
                // from it again on every call.
                union = value;
                paintClub();
                if (bolita != null) bolita.updateClub(BolitaClubPlay.Club.fromUnion(activeClub().optJSONObject("club"),
                        activeClub().optJSONObject("binding")));
                // The club play shows once the union names an active club.
                if (bolita != null) bolita.updateCapabilities();
            }
            then.run();
        });
    }

    private JSONObject activeClub() {
        // Never returns null: with no union or no active projection it returns an empty object, so
        // optJSONObject on it simply yields null.
        JSONObject active = ClubOpening.projection(union);
        return active == null ? new JSONObject() : active;
    }

    private String activeClubId() {
        // "" means no active club, which lobbyScope turns into the union scope.
        JSONObject club = activeClub().optJSONObject("club");
        return club == null ? "" : club.optString("id");
    }

    /**
     * false while the union has not been read.
     */
    private boolean unionAdmin() { return union != null && union.optBoolean("isUnionAdmin"); }

    /** The club header: the active club's cover, avatar, name and tools, and the players online (in the Unión without a club). */
    private void paintClub() {
        // home may be null (e.g. on the sign-in form); the cover is computed first, but nothing is
        // painted then.
        LinearLayout club = home == null ? null : home.findViewWithTag("home.club");
        String clubId = activeClubId();
        JSONObject active = LobbyClubIdentity.cover(clubId, activeClub().optJSONObject("club"), null, null);
        if (club == null) return;
        paintClubPages(clubId);
        // The tray is rebuilt from scratch each time, so a club change leaves no old avatar or
        // tools behind.
        club.removeAllViews();
        club.setBackground(active == null ? null : ClubHomeArt.cover(active.optString("name")));
        if (active != null) {
            club.addView(new ClubAvatar(this, api, current()).view(active, 32));
            TextView name = text("  " + active.optString("name"), 15);
            name.setTag("home.club.name");
            club.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        }
        ClubPresence presence = new ClubPresence(this, theme.ink);
        presence.setTag("home.presence");
        club.addView(presence);
        // The cached count is shown only if it was read for this same club; after a switch the
        // tray waits for the next balance load. The second argument is true exactly when there is
        // no club, the same value applyLobbyBalances passes.
        if (clubId.equals(onlineClubId)) presence.showCount(online, clubId.isEmpty(), false);
        if (active != null) {
            // The tool bar only appears with an active club; each tool opens that club's tools on
            // the matching screen, or the counter.
            java.util.EnumMap<ClubAgentBar.Tool, Runnable> tools = new java.util.EnumMap<>(ClubAgentBar.Tool.class);
            tools.put(ClubAgentBar.Tool.INBOX, () -> openUnifiedInbox(club));
            tools.put(ClubAgentBar.Tool.MEMBERS, () -> openClub(clubId, ClubToolsPanel::members));
            tools.put(ClubAgentBar.Tool.ACCOUNTING, this::showCounter);
            tools.put(ClubAgentBar.Tool.DATA, () -> openClub(clubId, ClubToolsPanel::reports));
            tools.put(ClubAgentBar.Tool.ADMINISTRATION, () -> openClub(clubId, ClubToolsPanel::administration));
            ClubAgentBar bar = new ClubAgentBar(this, tools);
            bar.setUnread(unread);
            club.addView(bar);
        }
        // The debt badge follows the active club on every repaint.
        debtBadge.bindClub(clubId);
        debtBadge.refresh();
    }

    /** With more than one club, a pager of their covers: settling on another club plays in it (chooseClub). */
    private void paintClubPages(String clubId) {
        FrameLayout holder = home.findViewWithTag("home.clubs");
        // Cleared first, so dropping to a single club removes the pager.
        holder.removeAllViews();
        JSONArray clubs = activeClub().optJSONArray("clubs");
        if (clubs == null || clubs.length() < 2) return;
        LinearLayout pages = new LinearLayout(this);
        int selected = 0;
        for (int index = 0; index < clubs.length(); index++) {
            TextView page = text(clubs.optJSONObject(index).optString("name"), 15);
            page.setBackground(ClubHomeArt.cover(page.getText().toString()));
            pages.addView(page);
            // selected stays 0 when the active club is not among them, so the pager starts on the
            // first club.
            if (clubId.equals(clubs.optJSONObject(index).optString("clubId"))) selected = index;
        }
        ClubCarousel carousel = new ClubCarousel(this, pages, page -> {
            String chosen = clubs.optJSONObject(page).optString("clubId");
            // Settling on the club that is already active sends nothing.
            if (!chosen.equals(activeClubId())) chooseClub(chosen);
        }, () -> { });
        carousel.replacePages(clubs.length(), selected);
        holder.addView(carousel);
    }

    void loadLobbyBalances(Runnable after) {
        // Each load takes a new number, so any earlier load still in flight stops being current
        // and its reply is dropped.
        long load = ++balanceGeneration;
        String clubId = activeClubId();
        // The check captures actor, load, sign-in, selection version, club and currency as they
        // are now; the reply is applied only while all of them still match.
        BooleanSupplier current = new LobbyBalanceStillCurrent(this, actor, load, generation,
                ClubOpening.version(activeClub()), clubId, ChipDisplay.code(), current());
        // shown records whether the home's balance view existed when the request left; only then
        // is an error written into it.
        api.request("/api/game/state", null, new LobbyBalanceResponse(this, current, after,
                balance != null, clubId, !clubId.isEmpty(), ChipDisplay.code()));
        // Only one refresh is pending at a time: the previous one is cancelled and a new one is
        // set 30 s of uptime ahead, so a load at uptime 100 000 ms schedules its refresh for 130
        // 000 ms.
        ui.removeCallbacksAndMessages(balanceRefresh);
        ui.postAtTime(new LobbyBalanceRefresh(this, actor, load, current), balanceRefresh,
                android.os.SystemClock.uptimeMillis() + 30_000L);
    }

    boolean isLobbyBalanceLoadCurrent(String expectedActor, long load, long signedIn,
            long selection, String clubId, String code, BooleanSupplier current) {
        // Every condition must hold; e.g. switching the display currency after the request left
        // changes ChipDisplay.code() and drops the reply, as do choosing another club or starting
        // a newer load.
        return current.getAsBoolean() && expectedActor.equals(actor) && load == balanceGeneration
                && signedIn == generation && selection == ClubOpening.version(activeClub())
                && clubId.equals(activeClubId()) && code.equals(ChipDisplay.code());
    }

    /**
     * Only the latest load, in the foreground, with the home on stage, starts a new load; once any
     * of these fails no further refresh is scheduled, and the next showHome starts the cycle
     * again.
     */
    void refreshLobbyBalances(String expectedActor, long load,
            BooleanSupplier current) {
        // Refreshes only the load it was made for while the home is showing.
        if (expectedActor.equals(actor) && load == balanceGeneration && foreground && home != null
                && home.getParent() == stage) loadLobbyBalances(this::readLobbyStatus);
    }

    void applyLobbyBalances(BooleanSupplier current, Runnable after,
            boolean shown, String clubId, boolean club, String code, JSONObject lobby, NativeApi.ApiError error) {
        // The follow-up runs after both success and failure, so e.g. readLobbyStatus still
        // happens, but never for a stale reply.
        if (!current.getAsBoolean()) return;
        // SnapshotRules.valid decides whether the lobby reply is usable; an unusable one is only
        // reported, and balance, counts and tableCount stay as they were.
        if (error != null || !SnapshotRules.valid(lobby)) {
            if (shown) balance.setText(error != null ? error.getMessage() : "No se pudo leer el saldo.");
        } else {
            try {
                // The account read may still be on its way; it brings the balance itself then.
                if (account != null) account.put("walletBalance", lobby.optLong("walletBalance"));
            } catch (JSONException impossible) {
                // put(String, long) throws only for a null key, so this branch cannot be reached
                // with a literal key; the exception is rethrown unchecked rather than swallowed.
                throw new IllegalStateException(impossible);
            }
            paintBalance();
            UnionLobbyOverview overview = UnionLobbyOverview.fromResponse(lobby);
            // With a club the count comes from that club's entry in clubPresence and is null when
            // the club is missing there; without a club it is the union overview's onlinePlayers,
            // or null when there is no overview.
            online = club ? ClubPresence.clubCounts(lobby.optJSONArray("clubPresence")).get(clubId)
                    : overview == null ? null : overview.onlinePlayers;
            // Recorded together with its club, so paintClub reuses the count only for that same
            // club.
            onlineClubId = clubId;
            ClubPresence presence = home == null ? null : home.findViewWithTag("home.presence");
            if (presence != null) presence.showCount(online, !club, false);
            // tableCount changes only when an overview came back; the union panel receives the
            // current value either way.
            if (overview != null) tableCount = overview.totalTables;
            if (unionPanel != null) unionPanel.setTableCount(tableCount);
        }
        after.run();
    }

    private void readLobbyStatus() {
        BooleanSupplier current = current();
        // A failed or stale read paints nothing; the last status stays on the home.
        api.request(LobbyGameStatus.ROUTE, null, (root, error) -> {
            if (current.getAsBoolean()) paintLobbyStatus(root);
        });
    }

    /** The game counts, the way back to one's table and the one-time turn prompt, from a lobby status. */
    private void paintLobbyStatus(JSONObject root) {
        long now = System.currentTimeMillis();
        // The same wall-clock instant is given for both times read takes.
        LobbyGameStatus status = LobbyGameStatus.read(root, now, now);
        // Nothing is painted when the status is unreadable or the home has not been built.
        if (status == null || lobbyLine == null) return;
        // The domino figure adds the four modes 9, 6, 10 and 11, and the card figure the three
        // card variants, so each game shows one total.
        lobbyLine.setText("Mesas en juego · Dominó " + (status.domino(9) + status.domino(6) + status.domino(10)
                + status.domino(11)) + " · Ajedrez " + status.count("chess") + " · Cartas "
                + (status.card("trio-par") + status.card("tres-dos") + status.card("tres-tres"))
                + " · Bacará " + status.count("baccarat"));
        LobbyGameStatus.Seat seat = status.returning(now);
        if (seat != null) lobbyLine.append("\nTienes un asiento en " + gameName(seat.game) + ". Toca para volver.");
        // The listener is removed when there is no seat to return to, so an old tap target does
        // not outlive its seat.
        lobbyLine.setOnClickListener(seat == null ? null : view -> returnTo(seat));
        LobbyGameStatus.Seat turn = status.turn(now);
        if (turnGate.claim(turn, false, foreground)) toast("Es tu turno en " + gameName(turn.game) + ".");
    }

    /** Reads the account's live events; each one LiveRevision accepts refreshes the screens of its topics. */
    private void readLive() {
        BooleanSupplier current = current();
        api.request("/api/live/events?after=" + liveRevision, null, (value, error) -> {
            if (!current.getAsBoolean()) return;
            // Any reply without an error counts as connected; the panels only hear about a change.
            liveConnection(error == null);
            JSONArray events = value == null ? null : value.optJSONArray("events");
            // Events are handled in reply order; a null or unaccepted event leaves the cursor
            // where it was, so the next poll asks again from the last accepted revision.
            for (int index = 0; events != null && index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event == null || !live.accept(event.optString("revision"), event)) continue;
                liveRevision = event.optString("revision");
                // An event that carries its own lobbyStatus is painted from it, saving a separate
                // status read.
                liveEvent(event.optJSONArray("topics").toString(), event.optJSONObject("lobbyStatus"));
            }
        });
    }

    private void liveEvent(String topics, JSONObject lobbyStatus) {
        // Topics are matched in the array's JSON text with their quotes, so the test for "club" is
        // not set off by a topic named "clubs".
        if (topics.contains("\"lobby-status\"")) {
            if (lobbyStatus != null) paintLobbyStatus(lobbyStatus);
            else readLobbyStatus();
        }
        if (topics.contains("\"union\"") || topics.contains("\"club\"")) {
            readUnion();
            if (unionPanel != null) unionPanel.invalidate();
        }
        // Balances reload with no follow-up, so an account or wallet event does not also re-read
        // the lobby status.
        if (topics.contains("\"account\"") || topics.contains("\"wallets\"")) loadLobbyBalances(() -> { });
        if (topics.contains("\"domino\"") && dominoLobby != null) dominoLobby.invalidate();
        if (topics.contains("\"chess\"") && chess != null) chess.invalidateTables();
        if (topics.contains("\"practice\"") && practice != null) practice.invalidate();
        if (topics.contains("\"seating\"")) {
            // seatingUnread becomes true only while an entry exists; checkTableQueue then starts
            // its own read and returns true, otherwise the panels are only told to repaint.
            seatingUnread = seating != null;
            if (seating == null || !checkTableQueue(seating.game, seating.sourceRoom)) seatingChanged();
        }
        if (topics.contains("\"notifications\"")) {
            recharges.invalidate();
            if (inbox != null) inbox.invalidate();
            readUnread();
        }
        if ((topics.contains("\"members\"") || topics.contains("\"requests\"")) && clubTools != null) clubTools.invalidate();
        if (topics.contains("\"voice\"")) {
            if (dominoOnline != null) dominoOnline.voiceChanged();
            if (chess != null) chess.voiceChanged();
            if (baccarat != null) baccarat.voiceChanged();
        }
    }

    private void liveConnection(boolean connected) {
        // Repeated states are ignored, so panels hear only the transitions.
        if (connected == liveConnected) return;
        liveConnected = connected;
        if (dominoLobby != null) dominoLobby.setLive(connected);
        if (dominoOnline != null) dominoOnline.setLive(connected);
        if (practice != null) practice.setLive(connected);
        if (network != null) network.setLive(connected);
        // Chess and baccarat take the connection state as their voice-event connection, the other
        // panels as their live state.
        if (chess != null) chess.setVoiceEventConnection(connected);
        if (baccarat != null) baccarat.setVoiceEventConnection(connected);
    }

    private static String gameName(String game) {
        // Any game other than domino, chess or cards reads as "Bacará".
        return "domino".equals(game) ? "Dominó" : "chess".equals(game) ? "Ajedrez" : "cards".equals(game) ? "Cartas" : "Bacará";
    }

    private void returnTo(LobbyGameStatus.Seat seat) {
        if ("domino".equals(seat.game)) returnToDomino(seat.roomId, seat.occupancy);
        else if ("chess".equals(seat.game)) openChess(seat.roomId, null);
        else if ("cards".equals(seat.game)) openCardRoom(seat.roomId);
        else {
            // showBaccarat builds the panel and assigns baccarat, so it is not null for
            // resumeOwnSeat on the next line.
            showBaccarat();
            baccarat.resumeOwnSeat(seat.roomId, seat.occupancy);
        }
    }

    // ---- areas ----

    private Runnable leave;

    /** Shows an area under a bar with the way back home; close runs when the area is left. */
    private void showArea(String title, View content, Runnable close) {
        // Whatever area is open is closed first, so each area's close runs once and before the
        // next area appears.
        leaveArea();
        // leave is non-null exactly while an area opened here is showing, which is what
        // onBackPressed checks to choose between going home and leaving.
        leave = close == null ? () -> { } : close;
        LinearLayout screen = column();
        if (title != null) {
            LinearLayout bar = new LinearLayout(this);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.addView(button("‹ Inicio", "area.back", this::home));
            TextView name = text(title, 18);
            name.setTag("area.title");
            bar.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            screen.addView(bar);
        }
        // The content is detached from any old parent and given all remaining height under the
        // bar.
        screen.addView(detach(content), new LinearLayout.LayoutParams(-1, 0, 1));
        stage.removeAllViews();
        stage.addView(screen);
    }

    private void leaveArea() {
        // leave is cleared before close runs, so a close that leads back here (e.g. through home)
        // finds nothing to run a second time.
        Runnable close = leave;
        leave = null;
        if (close != null) close.run();
    }

    /**
     * The way back from any area: its close runs first, then showHome reattaches or rebuilds the
     * home and refreshes its data.
     */
    private void home() {
        leaveArea();
        showHome();
    }

    /**
     * An activity-scoped preference, on when never set; each table reads it when it is built, so a
     * change applies to the next table opened.
     */
    private boolean sound() { return getPreferences(MODE_PRIVATE).getBoolean("gameSound", true); }

    /**
     * The scope key for lobbies and the view cache: the active club id, or "union" without one.
     */
    private String lobbyScope() { return activeClubId().isEmpty() ? "union" : activeClubId(); }

    private void showDomino() { showDomino(false); }

    /** The domino lobby; in management mode (from the union's tables) its tables are edited and deleted, not played. */
    private void showDomino(boolean management) {
        // current is taken once for the whole lobby; a later sign-out makes it false for every
        // callback the lobby holds.
        BooleanSupplier current = current();
        Button quick = button("Partida rápida", "domino.quick", this::quickDomino);
        // The quick-game button is enabled only while the lobby reports no own room; both admin
        // checks are unionAdmin, read at each call, and the last supplier reports the management
        // mode.
        DominoLobby lobby = new DominoLobby(this, api, actor, theme, false, false, viewCache, lobbyScope(), lobbyScope(),
                current, this::openDomino, () -> true, this::watchDomino,
                () -> quick.setEnabled(dominoLobby != null && dominoLobby.myRoom().isEmpty()),
                this::unionAdmin, this::unionAdmin, this::commitTableOrder, () -> management);
        LinearLayout content = column();
        content.addView(quick);
        LinearLayout tabs = new LinearLayout(this);
        // games and modes are parallel arrays: tab index 2 shows "Pintintín" and selects mode 10.
        String[] games = {"Doble 6", "Doble 9", "Pintintín", "La Longana"};
        int[] modes = {6, 9, 10, 11};
        for (int index = 0; index < modes.length; index++) {
            int mode = modes[index];
            tabs.addView(button(games[index], "domino.tab." + mode, () -> lobby.variant(mode)), new LinearLayout.LayoutParams(0, -2, 1));
        }
        content.addView(tabs);
        content.addView(lobbyFilters("domino", true, lobby::filters));
        content.addView(lobby.view(), new LinearLayout.LayoutParams(-1, 0, 1));
        // The close clears dominoLobby only if it still holds this lobby, so a newer lobby opened
        // since is kept.
        showArea(management ? "Mesas de la Unión · Dominó" : "Dominó", content, () -> {
            lobby.close();
            if (dominoLobby == lobby) dominoLobby = null;
        });
        // Assigned after showArea, because showArea first runs the previous area's close, which
        // may set dominoLobby to null.
        dominoLobby = lobby;
        lobby.setVisible(true);
    }

    private void openDomino(JSONObject table, Integer seat) {
        // seat may be null; the stake is taken from the table through DominoLobby.stake.
        dominoTable().start(table, DominoLobby.stake(table), seat);
    }

    private void watchDomino(JSONObject table) {
        // The lobby's preview stream for that table is handed over so watching goes on with it;
        // with no lobby, null is passed.
        NativeApi.TableStream stream = dominoLobby == null ? null : dominoLobby.takePreviewStream(table.optString("id"));
        dominoTable().startSpectating(table, -1, stream);
    }

    private void quickDomino() {
        // The quick game has no table (null) and no chosen seat (-1); the stake is read with 0 as
        // its fallback.
        EditText stake = amountInput("domino.quick.stake");
        NativeActionSheet.showImmersive(dialog().setTitle("Partida rápida").setMessage("Elige la apuesta por mano.")
                .setView(stake).setNegativeButton("Cancelar", null)
                .setPositiveButton("Jugar", (shown, which) -> dominoTable().start(null, ChipInput.read(stake, 0), -1))
                .create());
    }

    private DominoOnline dominoTable() {
        // Every call builds a fresh online table and scene and opens them as a new area, which
        // closes whatever area was open.
        FrameLayout scene = new FrameLayout(this);
        DominoOnline online = new DominoOnline(this, api, actor, current(), () -> true, dark, true, seatRecovery,
                this::toast, this::showDomino);
        // The preview's exit goes through online.requestExit, the same path onBackPressed uses.
        DominoPreview preview = new DominoPreview(this, online::requestExit, dark, sound(), online);
        scene.addView(preview.view(), new FrameLayout.LayoutParams(-1, -1));
        online.attach(scene, preview);
        showArea(null, scene, () -> {
            online.close();
            preview.close();
            if (dominoOnline == online) dominoOnline = null;
        });
        // Set after showArea for the same reason as in showDomino: the previous area's close may
        // clear the field.
        dominoOnline = online;
        return online;
    }

    private void showLocalDomino() {
        // A game against bots, built without the API client; its exit goes home.
        DominoPreview game = new DominoPreview(this, this::home, dark, sound());
        showArea(null, game.view(), () -> {
            game.close();
            if (localDomino == game) localDomino = null;
        });
        localDomino = game;
    }

    private void showPractice() {
        // The previous practice lobby closes before a new one takes the field; the new one clears
        // the field through its own close callback.
        if (practice != null) practice.close();
        practice = new PracticeLobby(this, api, actor, dark, sound(), current(), () -> practice = null);
        practice.open(false);
    }

    private void showCasino() {
        LinearLayout content = column();
        LinearLayout games = new LinearLayout(this);
        FrameLayout table = new FrameLayout(this);
        // The casino filter uses only the search text; the callback reads the casino field at the
        // time of the change, so it always filters the lobby shown then.
        LinearLayout filters = lobbyFilters("casino", false, (playing, full, search) -> casino.filter(search));
        for (boolean baccaratGame : new boolean[] {false, true}) {
            games.addView(button(baccaratGame ? "Bacará" : "Blackjack", "casino." + (baccaratGame ? "baccarat" : "blackjack"), () -> {
                // Switching game builds a new lobby on the shared casinoSession and applies the
                // search already typed.
                casino = new CasinoTableLobby(this, dark, baccaratGame, actor, casinoSession, this::home);
                casino.filter(((EditText) filters.findViewWithTag("casino.search")).getText().toString());
                table.removeAllViews();
                table.addView(casino.view());
            }), new LinearLayout.LayoutParams(0, -2, 1));
        }
        content.addView(games);
        content.addView(filters);
        content.addView(table, new LinearLayout.LayoutParams(-1, 0, 1));
        // Blackjack (false) is the game shown first.
        casino = new CasinoTableLobby(this, dark, false, actor, casinoSession, this::home);
        table.addView(casino.view());
        // The close only drops the reference; while casino is set, onBackPressed gives
        // casino.back() the first chance.
        showArea("Casino de práctica", content, () -> casino = null);
    }

    private void showBaccarat() { showBaccarat(false); }

    private void showBaccarat(boolean management) {
        // The table dialog's close leaves the lobby showing (the panel reopens its lobby stream).
        BaccaratSharedPanel panel = new BaccaratSharedPanel(this, api, actor, current(), dark, () -> { });
        panel.setManagement(management);
        panel.setTableMove(this::commitTableOrder);
        LinearLayout content = column();
        if (management) content.addView(button("Dominó", "domino.manage", () -> showDomino(true)));
        content.addView(button("Crear mesa", "baccarat.create", panel::createTable));
        content.addView(lobbyFilters("baccarat", true, panel::filters));
        // In management mode the panel is keyed "@management" instead of the active club id.
        content.addView(panel.view(management ? "@management" : activeClubId()), new LinearLayout.LayoutParams(-1, 0, 1));
        showArea(management ? "Mesas de la Unión" : "Bacará compartido", content, () -> {
            panel.close();
            if (baccarat == panel) baccarat = null;
        });
        // Assigned after showArea so the previous area's close cannot clear it.
        baccarat = panel;
    }

    /** A lobby's search field and, with toggles, its "En juego" and "Ocultar completas" boxes; each change applies all three. */
    private LinearLayout lobbyFilters(String area, boolean toggles, LobbyFilter filter) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        EditText search = field("Buscar mesa", area + ".search", InputType.TYPE_CLASS_TEXT);
        bar.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        android.widget.CheckBox playing = new android.widget.CheckBox(this), full = new android.widget.CheckBox(this);
        playing.setText("En juego");
        playing.setTag(area + ".filter.playing");
        full.setText("Ocultar completas");
        full.setTag(area + ".filter.full");
        // Each change sends all three current values, so a search edit keeps the toggles and a
        // toggle keeps the search.
        Runnable apply = () -> filter.apply(playing.isChecked(), full.isChecked(), search.getText().toString());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable editable) { apply.run(); }
        });
        for (android.widget.CheckBox box : new android.widget.CheckBox[] {playing, full}) {
            box.setTextColor(theme.ink);
            box.setOnCheckedChangeListener((changed, checked) -> apply.run());
            // Without toggles the boxes are never added, so apply always sends them unchecked
            // (false).
            if (toggles) bar.addView(box);
        }
        return bar;
    }

    /** Drag-reorder of lobby tables (domino, baccarat). */
    private void commitTableOrder(String mode, String section, String tableId, String anchorId, boolean after, long revision) {
        // The move names the lobby revision the drag saw; after success or failure both lobbies
        // reload, so the order shown follows the server either way.
        api.mutate(actor, "/api/game/admin/table-order", json("mode", mode, "section", section, "roomId", tableId,
                "anchorRoomId", anchorId, "placement", after ? "after" : "before", "expectedVersion", revision), (receipt, error) -> {
            if (error != null) toast(error.getMessage());
            if (dominoLobby != null) dominoLobby.invalidate();
            if (baccarat != null) baccarat.refreshCatalogue();
        });
    }

    private ChessPanel newChess() {
        // Only one chess panel lives at a time; the previous one is closed first.
        if (chess != null) chess.close();
        ChessPanel panel = new ChessPanel(this, api, actor, current(), moderation::allow, () -> true, () -> true,
                () -> true, moderation::target, () -> {
                    // The close callback drops the field only when the panel it holds is no longer
                    // showing.
                    if (chess != null && !chess.showing()) chess = null;
                }, () -> { });
        chess = panel;
        return panel;
    }

    private void openChess(String roomId, JSONObject initial) { newChess().open(roomId, false, initial, dark); }

    /**
     * The row last tapped in the chess list; it survives leaving the chess screen, and the watch
     * button does nothing while it is "".
     */
    private String chessRoom = "";

    private void showChess() {
        ChessLobbyPreview preview = new ChessLobbyPreview(this, api, actor, current());
        preview.setTag("chess.preview");
        LinearLayout content = column(), rows = column();
        // Both create buttons open with an empty room id; the boolean marks the temporary table.
        content.addView(button("Crear mesa", "chess.create", () -> newChess().open("", false, null, dark)));
        content.addView(button("Crear mesa temporal", "chess.create.temporary", () -> newChess().open("", true, null, dark)));
        content.addView(preview, new LinearLayout.LayoutParams(-1, dp(160)));
        content.addView(button("Observar la mesa elegida", "chess.watch", () -> {
            // The preview's stream is taken over by the spectator view.
            if (!chessRoom.isEmpty()) newChess().openSpectator(chessRoom, dark, "", preview.takeStream());
        }));
        content.addView(scroll(rows), new LinearLayout.LayoutParams(-1, 0, 1));
        showArea("Ajedrez", content, () -> {
            if (chessPreview == preview) chessPreview = null;
        });
        chessPreview = preview;
        BooleanSupplier current = current();
        api.chessRequest(actor, "/api/chess/tables", null, (value, error) -> {
            JSONArray tables = value == null ? null : value.optJSONArray("tables");
            // Besides the sign-in, the reply must belong to the chess screen still showing; a
            // reply for an earlier visit leaves its rows alone.
            if (!current.getAsBoolean() || chessPreview != preview) return;
            if (tables == null || tables.length() == 0)
                rows.addView(text(error != null ? error.getMessage() : "Todavía no hay mesas de ajedrez.", 14));
            for (int index = 0; tables != null && index < tables.length(); index++) {
                JSONObject table = tables.optJSONObject(index);
                String id = table.optString("id");
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = text(table.optString("name") + TablePinAccess.badge(table) + "\n"
                        + (table.optLong("stake") > 0 ? "Entrada · " + ChipDisplay.amount(table.optLong("stake")) : "Sin fichas"), 14);
                name.setOnClickListener(view -> {
                    chessRoom = id;
                    preview.setRoom(id);
                });
                row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                // A player with a valid own color gets "Volver"; everyone else gets one button per
                // free color, "w" labelled Blancas and "b" Negras.
                if (ChessPanel.seatColorValid(table.optString("yourColor"))) {
                    row.addView(button("Volver", "chess.return." + id, () -> openChess(id, null)));
                } else for (String color : new String[] {"w", "b"}) {
                    if (ChessPanel.colorAvailable(table, color))
                        row.addView(button("w".equals(color) ? "Blancas" : "Negras", "chess.seat." + color + "." + id,
                                () -> withTablePin("chess", table, true, current,
                                        () -> chooseUnlockedChessSeat(table, color, current))));
                }
                rows.addView(row);
            }
        });
    }

    private void chooseUnlockedChessSeat(JSONObject table, String color, BooleanSupplier still) {
        // A chess seat goes fixed-entry confirmation, then voice admission, then ChessSeatJoin,
        // which carries the admission on to the join.
        long stake = table.optLong("stake");
        String roomId = table.optString("id");
        NativeActionSheet.showImmersive(TableSeating.fixedEntry(this, dark, ("w".equals(color) ? "Blancas" : "Negras") + "\n"
                + (stake > 0 ? "Entrada · " + ChipDisplay.amount(stake) : "Entrada sin fichas"), () -> prepareSeatVoice(roomId, still,
                new ChessSeatJoin(this, still, roomId, table.optLong("version"), color, stake,
                        table.optString("name")), this::notice)));
    }

    void joinChessSeat(BooleanSupplier still, String roomId,
            long version, String color, long stake, String name, String admission) {
        // Checked again because the confirmation and voice steps may have lasted past a sign-out.
        if (!still.getAsBoolean()) return;
        api.mutate(actor, "/api/chess/join", ChessPanel.seatRequest(roomId, version, color, admission), (result, error) -> {
            if (!still.getAsBoolean()) return;
            if (error == null) {
                openChess(roomId, result);
                return;
            }
            // A PIN-required error forgets the stored PIN, so the next attempt asks for it again.
            if (TablePinAccess.required(error)) forgetTablePin("chess", roomId);
            toast(name + " · " + error.getMessage());
        });
    }

    private void showCards() {
        LinearLayout content = column(), rows = column();
        content.addView(button("Crear mesa", "cards.create", this::createCardTable));
        content.addView(scroll(rows), new LinearLayout.LayoutParams(-1, 0, 1));
        // The area has no close callback; its rows fill in when the reply arrives.
        showArea("Mesas de cartas", content, null);
        BooleanSupplier current = current();
        api.request("/api/game/state", null, (state, error) -> {
            if (!current.getAsBoolean() || rows.getParent() == null) return;
            if (error != null || !SnapshotRules.valid(state)) {
                rows.addView(text(error != null ? error.getMessage() : "No se pudieron leer las mesas.", 14));
                // Offline, the tables last seen come from the view cache.
                if (error != null) viewCache.read(actor, PersistentViewCache.Dataset.CARDS_LOBBY, lobbyScope(), cached -> {
                    // Cached rooms are drawn by the same cardRooms as a live reply, and only while
                    // still on the same sign-in.
                    if (cached != null && current.getAsBoolean()) cardRooms(rows, cached.optJSONArray("rooms"));
                });
                return;
            }
            // Only what CachedCatalog.tables extracts is cached; null means nothing is written.
            JSONObject stable = CachedCatalog.tables(state, PersistentViewCache.Dataset.CARDS_LOBBY);
            if (stable != null) viewCache.write(actor, PersistentViewCache.Dataset.CARDS_LOBBY, lobbyScope(), stable);
            JSONArray rooms = state.optJSONArray("rooms");
            // An empty list gets the placeholder, and cardRooms then adds nothing.
            if (rooms.length() == 0) rows.addView(text("Todavía no hay mesas de cartas.", 14));
            cardRooms(rows, rooms);
        });
    }

    private void cardRooms(LinearLayout rows, JSONArray rooms) {
        for (int index = 0; index < rooms.length(); index++) {
            JSONObject room = rooms.optJSONObject(index);
            String id = room.optString("id");
            LinearLayout row = new LinearLayout(this);
            // The seat count is shown out of 6.
            row.addView(button(room.optString("name") + " · " + SnapshotRules.variant(room).label + " · "
                    + room.optInt("count") + "/6", "cards.room." + id, () -> openCardRoom(id)), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(button("Vista previa", "cards.preview." + id, () -> cardPreview(rows, row, id)));
            rows.addView(row);
        }
    }

    /** The chosen row's table as a spectator sees it from the lobby, under the row; a free seat tapped there is taken at the table. */
    private void cardPreview(LinearLayout rows, View row, String roomId) {
        BooleanSupplier current = current();
        // The room is watched first; the state is read only after that succeeds, and the preview
        // is projected from it.
        api.mutate(actor, "/api/game/watch", json("roomId", roomId), (receipt, error) -> {
            if (!current.getAsBoolean()) return;
            if (error != null) {
                toast(error.getMessage());
                return;
            }
            api.request("/api/game/state", null, (state, failure) -> {
                if (!current.getAsBoolean() || rows.getParent() == null) return;
                JSONObject preview;
                try {
                    // A state the projection cannot read is reported with the read error, or a
                    // generic text, and nothing is shown.
                    preview = TablePreviewProjection.forLobby(state, roomId);
                } catch (Exception unreadable) {
                    toast(failure != null ? failure.getMessage() : "No se pudo leer la mesa.");
                    return;
                }
                // Only one preview at a time: an earlier one anywhere in the list is removed
                // before the new one goes in.
                View shown = rows.findViewWithTag("cards.preview");
                if (shown != null) rows.removeView(shown);
                TableView view = new TableView(this);
                view.setTag("cards.preview");
                view.setDarkSurface(dark);
                view.setPreviewOnly(true);
                // A free seat tapped in the preview opens the full table from the same state and
                // then starts choosing that seat; the second argument is the room's seat
                // permission.
                view.setPreviewSeatListener(seat -> {
                    showCardTable(state);
                    chooseCardSeat(seat);
                }, state.optJSONObject("room").optJSONObject("can").optBoolean("seat"));
                view.snapshot(preview);
                // Inserted directly below its row, 220 dp tall.
                rows.addView(view, rows.indexOfChild(row) + 1, new LinearLayout.LayoutParams(-1, dp(220)));
            });
        });
    }

    private void createCardTable() {
        TableCreationForm form = new TableCreationForm(this, dark, true);
        EditText name = form.name(), pin = form.optionalPin(privateTablePinsSupported());
        // Without Tres-Tres support only Tres-Dos and Trío are offered, in that order; labels
        // share their index with variants.
        GameVariant[] variants = SnapshotRules.supportsTresTres(capabilities) ? GameVariant.displayOrder()
                : new GameVariant[] {GameVariant.TRES_DOS, GameVariant.TRIO};
        String[] labels = new String[variants.length];
        for (int index = 0; index < labels.length; index++) labels[index] = variants[index].label;
        android.widget.Spinner variant = form.choice("variant", "Modalidad", labels, 0);
        EditText buyIn = form.amount("buyIn", "Entrada mínima", 100);
        TableEntryMaximum maximum = new TableEntryMaximum(form, null, false, () -> ChipInput.read(buyIn, 1));
        AlertDialog created = form.dialog("Crear mesa de cartas").setNegativeButton("Cancelar", null)
                .setPositiveButton("Crear", null).create();
        // The positive button's listener is replaced once the dialog shows, so a tap with invalid
        // input keeps the dialog open instead of dismissing it.
        created.setOnShowListener(shown -> created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String tablePin = TablePinAccess.entered(pin);
            long entry = ChipInput.read(buyIn, 0);
            // A null PIN means the PIN entry was refused, and the maximum check may refuse too;
            // either keeps the dialog open.
            if (tablePin == null || !maximum.validate(entry, 9_007_199_254_740_991L)) return;
            JSONObject body = json("name", name.getText().toString().trim(),
                    "variant", variants[variant.getSelectedItemPosition()].id, "buyIn", entry);
            maximum.put(body);
            // An empty PIN leaves the key out of the body.
            if (!tablePin.isEmpty()) put(body, "tablePin", tablePin);
            created.dismiss();
            BooleanSupplier current = current();
            api.mutate(actor, "/api/game/create", body, (state, error) -> {
                if (!current.getAsBoolean()) return;
                if (error != null) toast(error.getMessage());
                else showCardTable(state);
            });
        }));
        form.show(created);
    }

    private void openCardRoom(String roomId) {
        // The room is watched first; only on success is the state read and shown.
        BooleanSupplier current = current();
        api.mutate(actor, "/api/game/watch", json("roomId", roomId), (receipt, error) -> {
            if (!current.getAsBoolean()) return;
            if (error != null) toast(error.getMessage());
            else readCardTable();
        });
    }

    private void readCardTable() {
        BooleanSupplier current = current();
        api.request("/api/game/state", null, (state, error) -> {
            // A stale or invalid state is ignored, leaving the table as last painted.
            if (current.getAsBoolean() && SnapshotRules.valid(state)) showCardTable(state);
        });
    }

    private void showCardTable(JSONObject state) {
        JSONObject room = state.optJSONObject("room");
        // A state without a room returns to the card list if a table was open; with no table open
        // it does nothing.
        if (room == null) {
            if (cardView != null) showCards();
            return;
        }
        // The previous room is taken before it is overwritten, and only when a table view exists,
        // so the first state of a table gets no transition cue.
        JSONObject previous = cardView == null ? null : cardRoom;
        // View, sound, photos and action row are built once per table area and reused for every
        // later state.
        if (cardView == null) {
            TableView view = new TableView(this);
            view.setTag("cards.table");
            view.setDarkSurface(dark);
            view.setListener(this::chooseCardSeat);
            view.setOwnBalanceListener(this::cardChipHistory);
            view.setCardSqueezeMode(cardSqueeze ? CardSqueeze.Mode.TOP : CardSqueeze.Mode.OFF);
            // The table's sounds: chips reaching the pot, card motion, and the cues of each state below.
            NativeTableSound tableSound = new NativeTableSound();
            tableSound.attach(this);
            tableSound.enable(sound());
            view.setPotArrivalListener(() -> tableSound.play(TableCuePolicy.Cue.POT_ARRIVAL));
            view.setCardMotionListener(() -> tableSound.play(TableCuePolicy.Cue.DEAL));
            LinearLayout screen = column();
            screen.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout actions = new LinearLayout(this);
            actions.setTag("cards.actions");
            screen.addView(actions);
            SeatProfilePhotos photos = new SeatProfilePhotos(api, actor, view, current(), photoCache);
            // Leaving the area releases photos and sound, and drops cardView only if it is still
            // this view.
            showArea(room.optString("name", "Mesa de cartas"), screen, () -> {
                photos.clear();
                tableSound.close();
                if (cardView == view) cardView = null;
            });
            cardView = view;
            cardPhotos = photos;
            cardActions = actions;
            cardSound = tableSound;
            cardTurn = "";
            // Seeded with the version of the first state shown.
            cardSeatRefresh = new CardSeatRefresh(room.optLong("version"));
        }
        cardRoom = room;
        // After a rejected seat, the first newer state read decides whether its entry terms still hold.
        long version = CardSeatRefresh.version(room, room.optString("id"));
        if (cardSeatRefresh.needsRead() && cardSeatRefresh.canUse(version))
            cardSeatRefresh.checked(version, CardSeatRefresh.sameTerms(cardSeatTerms, room));
        cardView.snapshot(state);
        // A cue for the step from the last state, and the own turn's tone and pulse once per turn.
        long serverNow = state.optLong("serverNow", System.currentTimeMillis());
        // effect picks the cue for the step from the previous room to this one.
        cardSound.play(TableCuePolicy.effect(previous, room, serverNow));
        String ownTurn = TableCuePolicy.ownTurn(room, serverNow);
        // The turn sound plays once when the own-turn key changes to a non-empty one; repeated
        // states of the same turn keep cardTurnAt unchanged.
        if (!ownTurn.equals(cardTurn)) {
            cardTurn = ownTurn;
            cardTurnAt = android.os.SystemClock.uptimeMillis();
            if (!ownTurn.isEmpty()) cardSound.play(TableCuePolicy.Cue.TURN);
        }
        // ownTurnCue is given when the turn began, so the pulse timing does not restart on each
        // state.
        cardView.ownTurnCue(!ownTurn.isEmpty(), cardTurnAt);
        // The table chat of the others comes with the table: each message is a bubble once.
        JSONArray messages = room.optJSONArray("messages");
        for (int index = 0; messages != null && index < messages.length(); index++)
            if (cardMessages.add(messages.optJSONObject(index).optString("id")))
                cardView.chatBubble(messages.optJSONObject(index).optString("userId"), messages.optJSONObject(index).optString("text"));
        cardPhotos.refresh(room, false);
        // The action row is rebuilt from scratch for each state.
        cardActions.removeAllViews();
        // Rules v2 draw: the own cards move into the choice strip while this draft's turn lasts.
        String context = NativeCardDraft.context(room, cardSelf(room), actor, "draw");
        // No draw context means no draft, and the strip is left out below.
        if (context == null) cardDraft = null;
        else if (cardDraft == null || !context.equals(cardDraft.context)) try {
            NativeCardDraft draft = cardDraft = new NativeCardDraft(room, cardSelf(room), actor, "draw");
            cardStrip = new CardStrip(this, cardView, new CardStrip.Actions() {
                @Override public void toggle(int index) { draft.toggle(index); paintCardStrip(); }
                @Override public void keep() { draft.keep(); sendCardDraft(); }
                @Override public void confirm() { sendCardDraft(); }
                @Override public void cancel() { }
            });
            cardStrip.bind(draft.cards, "draw", draft.maximumSelection);
        } catch (Exception unauthorized) { cardDraft = null; }
        cardView.hideOwnCards(cardDraft != null);
        if (cardDraft != null) {
            cardActions.addView(cardStrip);
            paintCardStrip();
        }
        JSONObject can = room.optJSONObject("can");
        // The turn controls combine the phase, the deadline and the room's can-flags; their fold,
        // match, raise and betting fields decide the buttons below.
        NativeUiPolicy.TurnControls turn = NativeUiPolicy.turnControls(true, true, false, room.optBoolean("myTurn"), true,
                room.optString("phase"), room.optLong("turnDeadlineAt"), serverNow,
                can.optBoolean("fold"), can.optBoolean("check"), can.optBoolean("call"), can.optBoolean("raise"), can.optBoolean("draw"));
        // A check or fold chosen before the turn is sent once the turn comes, if it is still allowed then.
        if (room.optBoolean("myTurn") && cardPreselection.armed()) {
            String chosen = cardPreselection.observe(room.optString("id"), actor, room.optLong("handNumber"), room.optInt("street"), serverNow,
                    room.optBoolean("myTurn"), turn.betting, room.optLong("toCall") > 0, turn.fold, turn.match && can.optBoolean("check"),
                    "check".equals(cardPreselected), "fold".equals(cardPreselected));
            // The choice observe returns is sent at once, with raise 0.
            if (chosen != null) cardAction(room, chosen, 0);
        }
        // Once the preselection is spent or cleared, the armed choice's name goes too.
        if (!cardPreselection.armed()) cardPreselected = null;
        // allowed[i] gates actions[i]: e.g. allowed[1] is check, which needs both a matching turn
        // and the room's check flag.
        boolean[] allowed = {turn.fold, turn.match && can.optBoolean("check"), turn.match && can.optBoolean("call"), turn.raise,
                can.optBoolean("show")};
        String[][] actions = {{"fold", "Retirarse"}, {"check", "Pasar"}, {"call", "Igualar"}, {"raise", "Subir"}, {"show", "Mostrar"}};
        for (int index = 0; index < actions.length; index++) {
            String[] action = actions[index];
            // A plain raise sends minRaise, or twice the current bet with a floor of 1: currentBet
            // 40 without minRaise gives 80, currentBet 0 gives 1.
            if (allowed[index]) cardActions.addView(button(action[1], "cards.action." + action[0],
                    () -> cardAction(room, action[0], room.optLong("minRaise", Math.max(1, room.optLong("currentBet") * 2)))));
        }
        // Pot shortcuts: the bet to call plus a share of the pot after calling, within the table's minimum and the own maximum.
        for (int percent : turn.raise ? new int[] {33, 50, 75, 100} : new int[0]) {
            long total = TablePresentation.presetTotal(room.optLong("currentBet"), room.optLong("toCall"), room.optLong("pot"),
                    room.optLong("minRaise", Math.max(1, room.optLong("currentBet") * 2)), room.optLong("maxRaiseTo"), percent);
            cardActions.addView(button(percent + "% · " + ChipDisplay.format(total), "cards.raise." + percent, () -> cardAction(room, "raise", total)));
        }
        JSONObject self = cardSelf(room);
        // Preselect buttons show only while another player is to act in the betting phase and the
        // own seat is still in the hand (seated, not folded, not all-in).
        if (!room.optBoolean("myTurn") && "betting".equals(room.optString("phase")) && self != null && !self.optBoolean("folded")
                && !self.optBoolean("allIn")) for (String[] choice : new String[][] {{"check", "Pasar"}, {"fold", "Retirarse"}}) {
            boolean armed = choice[0].equals(cardPreselected);
            cardActions.addView(button((armed ? "✓ " : "") + choice[1] + " en mi turno", "cards.preselect." + choice[0], () -> {
                if (armed) cardPreselection.clear();
                else cardPreselection.arm(room.optString("id"), actor, room.optLong("handNumber"), room.optInt("street"), room.optLong("turnDeadlineAt"));
                cardPreselected = cardPreselection.armed() ? choice[0] : null;
                // Painting the same state again redraws the button with or without its checkmark.
                showCardTable(state);
            }));
        }
        // An all-in button appears only when allInAction names an action, and it sends maxRaiseTo.
        String allIn = turn.betting ? NativeUiPolicy.allInAction(turn.raise, turn.match && can.optBoolean("call"),
                room.optLong("maxRaiseTo"), room.optLong("currentBet")) : null;
        if (allIn != null) cardActions.addView(button("Todo", "cards.action.all-in", () -> cardAction(room, allIn, room.optLong("maxRaiseTo"))));
        cardActions.addView(button("Opciones", "cards.options", () -> cardMenu(room)));
        // Players get rebuy (when allowed) and stand-up; a spectator gets the hint to tap a free
        // chair.
        if ("player".equals(room.optString("mode"))) {
            if (can.optBoolean("rebuy")) cardActions.addView(button("Añadir fichas", "cards.buy", () -> buyMore(room)));
            cardActions.addView(button("Levantarme", "cards.stand", () -> cardWrite("/api/game/stand-after-hand",
                    json("roomId", room.optString("id"), "version", room.optLong("version")))));
        } else cardActions.addView(text("Toca una silla libre para sentarte.", 13));
    }

    private JSONObject cardSelf(JSONObject room) {
        JSONArray players = room.optJSONArray("players");
        // Returns null when the actor has no seat in the room.
        for (int index = 0; index < players.length(); index++) if (actor.equals(players.optJSONObject(index).optString("id"))) return players.optJSONObject(index);
        return null;
    }

    private void paintCardStrip() {
        boolean[] selected = new boolean[cardDraft.cards.length()];
        for (int index = 0; index < selected.length; index++) selected[index] = cardDraft.selected(index);
        // Seconds left round down and never go below 0: 4 500 ms left shows 4, a passed deadline
        // 0.
        cardStrip.paint("draw", cardDraft.count(), selected, false, cardDraft.submitted(), true,
                Math.max(0, cardRoom.optLong("turnDeadlineAt") - System.currentTimeMillis()) / 1000, !cardDraft.submitted());
    }

    private void sendCardDraft() {
        try {
            // submit throws when the draft cannot be sent, and its message is toasted; the strip
            // repaints either way.
            cardWrite("/api/game/action", cardDraft.submit(cardRoom, cardSelf(cardRoom), actor, System.currentTimeMillis()));
        } catch (Exception changed) {
            toast(changed.getMessage());
        }
        paintCardStrip();
    }

    /** Under rules v2 a folded player picks which own cards to show. */
    private void cardShow(JSONObject room) {
        CardChoice choice;
        try {
            // CardChoice throws when this player cannot show cards; its message is toasted.
            choice = new CardChoice(room, cardSelf(room), actor, "show");
        } catch (Exception changed) {
            toast(changed.getMessage());
            return;
        }
        JSONArray cards = cardSelf(room).optJSONArray("cards");
        String[] labels = new String[cards.length()];
        for (int index = 0; index < labels.length; index++) labels[index] = TableView.cardLabel(cards.optJSONObject(index));
        NativeActionSheet.showImmersive(dialog().setTitle("Enseñar cartas").setMultiChoiceItems(labels, null, (shown, which, checked) -> choice.toggle(which))
                .setNegativeButton("Cancelar", null).setPositiveButton("Enseñar", (shown, which) -> {
                    try {
                        // The payload is built from the room at tap time (cardRoom), while room id
                        // and hand number come from the room the chooser opened on.
                        JSONObject body = choice.payload(cardRoom, cardSelf(cardRoom), actor, "show");
                        put(body, "type", "show");
                        put(body, "roomId", room.optString("id"));
                        put(body, "handNumber", room.optLong("handNumber"));
                        cardWrite("/api/game/action", body);
                    } catch (Exception changed) {
                        toast(changed.getMessage());
                    }
                }).create());
    }

    private void cardAction(JSONObject room, String type, long raiseTo) {
        // A rules v2 show opens the card chooser; a room without gameRulesVersion counts as
        // version 1.
        if ("show".equals(type) && room.optInt("gameRulesVersion", 1) == 2) {
            cardShow(room);
            return;
        }
        JSONObject body = json("roomId", room.optString("id"), "type", type, "handNumber", room.optLong("handNumber"),
                "version", room.optLong("version"));
        // Only a raise carries an amount.
        if ("raise".equals(type)) put(body, "amount", raiseTo);
        cardWrite("/api/game/action", body);
    }

    /** The table options: rules, the hand history, table chat, the card squeeze and, for its creator, deleting the table. */
    private void cardMenu(JSONObject room) {
        // The primary list is empty; the secondary list holds the squeeze toggle and, when the
        // room allows it, deletion.
        List<String> secondary = new ArrayList<>();
        secondary.add(cardSqueeze ? "Ver cartas sin ligar" : "Ligar cartas");
        if (room.optJSONObject("can").optBoolean("delete")) secondary.add("Eliminar mesa");
        NativeActionSheet.showTableMenu(this, new ArrayList<>(), secondary, choice -> {
            GameVariant variant = SnapshotRules.variant(room);
            if ("Reglas".equals(choice)) NativeActionSheet.showImmersive(dialog().setTitle(variant.label)
                    .setMessage(variant.explanation()).setPositiveButton("Entendido", null).create());
            else if ("Historial".equals(choice)) openHistory(room.optString("id"));
            else if ("Chat de mesa".equals(choice)) cardChat(room.optString("id"));
            else if ("Eliminar mesa".equals(choice)) NativeActionSheet.showImmersive(dialog().setTitle("Eliminar mesa")
                    .setMessage("¿Eliminar " + room.optString("name") + "? Las fichas vuelven a cada jugador.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Eliminar", (shown, which) -> cardWrite("/api/game/delete",
                            json("roomId", room.optString("id"), "version", room.optLong("version")))).create());
            else if (cardView != null) {
                cardSqueeze = !cardSqueeze;
                cardView.setCardSqueezeMode(cardSqueeze ? CardSqueeze.Mode.TOP : CardSqueeze.Mode.OFF);
            }
        });
    }

    private void cardChat(String roomId) {
        EditText text = field("Mensaje", "cards.chat.text", InputType.TYPE_CLASS_TEXT);
        NativeActionSheet.showImmersive(dialog().setTitle("Chat de mesa").setView(text).setNegativeButton("Cancelar", null)
                .setPositiveButton("Enviar", (shown, which) -> {
                    // current is taken at the send tap.
                    BooleanSupplier current = current();
                    api.mutate(actor, "/api/table-social/message", json("roomId", roomId, "text", text.getText().toString()),
                            (sent, error) -> {
                                if (!current.getAsBoolean()) return;
                                if (error != null) toast(error.getMessage());
                                else if (cardView != null) cardView.chatBubble(actor, sent.optJSONObject("message").optString("text"));
                            });
                }).create());
    }

    /** The own chips at the start and end of each archived hand of the open table. */
    private void cardChipHistory() {
        BooleanSupplier current = current();
        api.request("/api/game/hands?roomId=" + cardRoom.optString("id"), null, (value, error) -> {
            JSONArray hands = value == null ? null : value.optJSONArray("hands");
            if (!current.getAsBoolean()) return;
            StringBuilder lines = new StringBuilder();
            for (int index = 0; hands != null && index < hands.length(); index++) {
                JSONArray players = hands.optJSONObject(index).optJSONArray("players");
                // Only the actor's rows are listed, one line per hand: "Mano", the hand number,
                // then opening → closing chips.
                for (int seat = 0; seat < players.length(); seat++) if (actor.equals(players.optJSONObject(seat).optString("id")))
                    lines.append("Mano ").append(hands.optJSONObject(index).optLong("handNumber")).append(" · ")
                            .append(ChipDisplay.amount(players.optJSONObject(seat).optLong("openingChips"))).append(" → ")
                            .append(ChipDisplay.amount(players.optJSONObject(seat).optLong("closingChips"))).append('\n');
            }
            // A request error replaces the list; with no own hands the empty message shows.
            NativeActionSheet.showImmersive(dialog().setTitle("Historial personal de fichas").setMessage(error != null
                    ? error.getMessage() : lines.length() == 0 ? "Todavía no jugaste manos en esta mesa." : lines.toString().trim())
                    .setPositiveButton("Cerrar", null).create());
        });
    }

    private void cardWrite(String route, JSONObject body) {
        // Every table write ends with a fresh state read while a table is open, so the view
        // catches up after a failure too.
        BooleanSupplier current = current();
        api.mutate(actor, route, body, (result, error) -> {
            if (!current.getAsBoolean()) return;
            if (error != null) toast(error.getMessage());
            if (cardView != null) readCardTable();
        });
    }

    private void chooseCardSeat(int seat) {
        JSONObject room = cardRoom;
        // A seat can be chosen only with an open room, a signed-in account and a seat refresh
        // ready for the room's version.
        if (room == null || !tablePlayAllowed() || !cardSeatRefresh.ready(false, room.optLong("version"))) return;
        String roomId = room.optString("id");
        EditText amount = amountInput("cards.seat.amount");
        NativeActionSheet.showImmersive(dialog().setTitle("Sentarse · silla " + (seat + 1))
                .setMessage("¿Cuántas fichas llevas a la mesa?").setView(amount).setNegativeButton("Cancelar", null)
                .setPositiveButton("Sentarme", (shown, which) -> {
                    long chips = ChipInput.read(amount, 0);
                    // still holds only while the same room stays open, so leaving the table or
                    // moving to another cancels the rest of the seating.
                    BooleanSupplier still = () -> cardView != null && cardRoom != null && roomId.equals(cardRoom.optString("id"));
                    // Fewer than one chip is refused before any PIN is asked.
                    if (chips < 1) toast("Escribe cuántas fichas llevas a la mesa.");
                    else withTablePin("cards", room, true, still, () -> openUnlockedCardTable(roomId, seat, chips, still));
                }).create());
    }

    private void openUnlockedCardTable(String roomId, int seat, long amount, BooleanSupplier still) {
        // Voice admission comes first; the state read that follows goes to CardSeatReservation
        // together with the seat, amount and admission.
        prepareSeatVoice(roomId, still, admission -> api.request("/api/game/state", null,
                new CardSeatReservation(this, still, roomId, seat, amount, admission)), this::notice);
    }

    void reserveCardSeat(BooleanSupplier still, String roomId, int seat,
            long amount, String admission, JSONObject tables, NativeApi.ApiError error) {
        if (!still.getAsBoolean()) return;
        // The table list must be readable before anything is reserved.
        if (error != null || !SnapshotRules.valid(tables)) {
            toast(error != null ? error.getMessage() : "No se pudieron leer las mesas.");
            return;
        }
        JSONArray rooms = tables.optJSONArray("rooms");
        boolean listed = false;
        // listed ends true if any room carries this id.
        for (int index = 0; index < rooms.length(); index++) listed |= roomId.equals(rooms.optJSONObject(index).optString("id"));
        if (!listed) {
            toast("La mesa ya no existe.");
            // A vanished room takes the player back to the card list.
            showCards();
            return;
        }
        // The seat is reserved first; the buy-in is sent only after that succeeds.
        api.mutate(actor, "/api/game/reserve", json("roomId", roomId, "seat", seat), (reserved, failure) -> {
            if (!still.getAsBoolean()) return;
            if (failure != null) {
                toast(failure.getMessage());
                return;
            }
            // The version comes from cardRoom at this moment, and every attempt gets a new
            // requestId so CardSeatRefresh.rejectedVersion can recognise this attempt's rejection.
            JSONObject body = withVoiceAdmission(json("roomId", roomId, "seat", seat, "buyIn", amount, "version", cardRoom.optLong("version"),
                    "requestId", java.util.UUID.randomUUID().toString()), admission);
            api.mutate(actor, "/api/game/seat", body, (result, seatError) -> cardSeated(body, still, result, seatError));
        });
    }

    private void cardSeated(JSONObject body, BooleanSupplier still, JSONObject result, NativeApi.ApiError error) {
        if (!still.getAsBoolean()) return;
        if (error == null) showCardTable(result);
        else if (CardSeatRefresh.rejectedVersion(error, body.optString("requestId"))) {
            // The table changed under the seat request: seating waits for a newer state with the same entry terms.
            cardSeatRefresh.rejected(body.optLong("version"));
            // The room as it stood is kept, so sameTerms later compares the next state against it.
            cardSeatTerms = cardRoom;
            toast(error.getMessage());
            // This fresh read is what lets showCardTable check the terms and release the hold.
            readCardTable();
        }
        else if (!offerLocationAdmissionRetry(actor, "/api/game/seat", body, error, still, false,
                (retry, retryError) -> cardSeated(body, still, retry, retryError), () -> { })) toast(error.getMessage());
    }

    private void buyMore(JSONObject room) {
        EditText amount = amountInput("cards.buy.amount");
        // The version and room id are fixed when the dialog opens; only the amount is read at each
        // tap.
        PayloadBuilder payload = new BuyMorePayload(this, amount, room.optLong("version"),
                room.optString("id"));
        TextView status = text("", 13);
        LinearLayout form = column();
        form.addView(amount);
        form.addView(status);
        AlertDialog dialog = dialog().setTitle("Añadir fichas").setView(form).setNegativeButton("Cancelar", null)
                .setPositiveButton("Añadir", null).create();
        BooleanSupplier current = current();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Built at each tap, so a second tap after a failure resends what is typed now.
            JSONObject body = payload.build();
            // An amount below 1 keeps the dialog open with a hint.
            if (body.optLong("amount") < 1) {
                status.setText("Escribe cuántas fichas añades.");
                return;
            }
            status.setText("Añadiendo fichas…");
            api.mutate(actor, "/api/game/rebuy", body, (result, error) -> {
                // A reply for a closed dialog or an earlier sign-in changes nothing.
                if (!current.getAsBoolean() || !dialog.isShowing()) return;
                if (error != null) {
                    status.setText(error.getMessage());
                    return;
                }
                dialog.dismiss();
                // The returned state is painted only while a table is still open.
                if (cardView != null) showCardTable(result);
            });
        }));
        NativeActionSheet.showImmersive(dialog);
    }

    JSONObject buyMorePayload(EditText amount, long version, String roomId) {
        // The amount is read with 0 as the fallback, which the dialog then refuses.
        return json("roomId", roomId, "version", version, "amount", ChipInput.read(amount, 0));
    }

    /** Archived hands of a table, from the club's hand history. */
    private void openHistory(String roomId) {
        BooleanSupplier current = current();
        api.request("/api/game/hands?roomId=" + roomId, null, (value, error) -> {
            JSONArray hands = value == null ? null : value.optJSONArray("hands");
            if (!current.getAsBoolean()) return;
            // No hands and no error give the empty message; with an error its text is shown.
            if (hands == null || hands.length() == 0) {
                toast(error != null ? error.getMessage() : "No hay manos archivadas de esta mesa.");
                return;
            }
            String[] labels = new String[hands.length()];
            for (int index = 0; index < labels.length; index++) labels[index] = "Mano " + hands.optJSONObject(index).optLong("handNumber");
            NativeActionSheet.showImmersive(dialog().setTitle("Historial de manos")
                    .setItems(labels, (shown, which) -> replay(hands.optJSONObject(which))).create());
        });
    }

    private void replay(JSONObject hand) {
        // A one-slot array lets the panel's close callback reach the dialog, which is created
        // after the panel.
        AlertDialog[] shown = {null};
        try {
            // Showing cards from the replay sends a show action for that archived hand.
            HandReplayPanel panel = new HandReplayPanel(this, hand, actor, archived -> cardWrite("/api/game/action",
                    json("type", "show", "roomId", archived.optString("roomId"), "handNumber", archived.optLong("handNumber"))),
                    () -> shown[0].dismiss());
            shown[0] = dialog().setView(panel).create();
            NativeActionSheet.showImmersive(shown[0]);
        } catch (Exception invalid) {
            // A hand the panel cannot read is reported instead of opening a dialog.
            toast("No se pudo leer la mano archivada.");
        }
    }

    private void exportReport(JSONObject report) {
        // The report is shared as its JSON text through the system chooser.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report.toString());
        startActivity(Intent.createChooser(share, "Exportar datos"));
    }

    /**
     * Kept on the activity, so bolita drafts survive leaving and reopening the bolita area.
     */
    private final BolitaClubPlay.Drafts bolitaDrafts = new BolitaClubPlay.Drafts();

    private void showBolita() {
        BooleanSupplier current = current();
        // A club change made inside the lobby re-reads the union, then the balances.
        BolitaLobby lobby = new BolitaLobby(this, api, actor, theme, new SuerteReads(api, actor, current), current,
                () -> !activeClubId().isEmpty(), bolitaPeriod, bolitaDrafts, clubId -> readUnion(() -> loadLobbyBalances(() -> { })));
        lobby.updateClub(BolitaClubPlay.Club.fromUnion(activeClub().optJSONObject("club"), activeClub().optJSONObject("binding")));
        showArea("Bolita y sorteos", lobby.view(), () -> {
            // The selected period is saved on close and handed to the next bolita lobby.
            bolitaPeriod = lobby.selection();
            lobby.close();
            if (bolita == lobby) bolita = null;
        });
        bolita = lobby;
        lobby.setVisible(true);
    }

    private void showSports() {
        BooleanSupplier current = current();
        // The failure callback only toasts.
        SportsPanel panel = new SportsPanel(this, new SuerteReads(api, actor, current), dark, current,
                () -> toast("No se pudo mostrar la página de deportes."));
        showArea("Deportes", panel.view(), () -> {
            panel.close();
            if (sports == panel) sports = null;
        });
        sports = panel;
        panel.setActive(true);
    }

    private void showRoulette() {
        // One roulette at a time; the old one closes first.
        if (roulette != null) roulette.close();
        roulette = new RoulettePanel(this, () -> foreground);
        roulette.show();
    }

    private JSONObject membership(String clubId) {
        JSONArray clubs = activeClub().optJSONArray("clubs");
        // Returns the membership row whose clubId matches, or null when the actor is not in that
        // club.
        for (int index = 0; clubs != null && index < clubs.length(); index++)
            if (clubId.equals(clubs.optJSONObject(index).optString("clubId"))) return clubs.optJSONObject(index);
        return null;
    }

    private void showClubs() {
        LinearLayout rows = column();
        // The area shows at once; the rows fill beneath it.
        showArea("Clubes", scroll(rows), null);
        JSONArray clubs = activeClub().optJSONArray("clubs");
        if (clubs == null || clubs.length() == 0)
            rows.addView(text("Todavía no perteneces a ningún club. Desde la Unión puedes pedir entrada o crear uno.", 14));
        ClubAvatar avatars = new ClubAvatar(this, api, current());
        HashMap<String, LinearLayout> listed = new HashMap<>();
        for (int index = 0; clubs != null && index < clubs.length(); index++) {
            JSONObject member = clubs.optJSONObject(index);
            String clubId = member.optString("clubId");
            LinearLayout row = new LinearLayout(this);
            // Rows are indexed by club id, so the logo reply below can replace each one's avatar.
            listed.put(clubId, row);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(avatars.view(json("id", clubId, "name", member.optString("name")), 40));
            row.addView(text("  " + member.optString("name") + (clubId.equals(activeClubId()) ? " · jugando aquí" : ""), 15),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(button("Abrir", "clubs.open." + clubId, () -> openClub(clubId, ClubToolsPanel::administration)));
            row.addView(button("Miembros", "clubs.members." + clubId, () -> openClub(clubId, ClubToolsPanel::members)));
            // Only other clubs get "Jugar aquí", and only owners get "Red".
            if (!clubId.equals(activeClubId())) row.addView(button("Jugar aquí", "clubs.choose." + clubId, () -> chooseClub(clubId)));
            if ("owner".equals(member.optString("role"))) row.addView(button("Red", "clubs.network." + clubId, () -> showNetwork(clubId)));
            PlayerPrincipalClub principal = PlayerPrincipalClub.read(union);
            // Affiliation needs an owner role, a principal club that can affiliate, and this club
            // not already being the principal one.
            if ("owner".equals(member.optString("role")) && principal != null && principal.canAffiliate()
                    && !principal.principal(clubId))
                row.addView(button("Afiliar", "clubs.affiliate." + clubId, () -> affiliateClub(clubId, principal)));
            rows.addView(row);
        }
        rows.addView(button("Buscar clubes de la Unión", "clubs.directory", this::showUnionDirectory));
        // The union's club rows carry each club's logo URL (as in openClub): the avatars show it.
        BooleanSupplier current = current();
        api.request("/api/union/clubs", null, (value, error) -> {
            JSONArray read = value == null ? null : value.optJSONArray("clubs");
            // The sign-in is checked in the loop condition, so a stale reply stops before touching
            // any row.
            for (int index = 0; read != null && index < read.length() && current.getAsBoolean(); index++) {
                LinearLayout row = listed.get(read.optJSONObject(index).optString("id"));
                if (row == null) continue;
                // Index 0 is the avatar added first, replaced in place.
                row.removeViewAt(0);
                row.addView(avatars.view(read.optJSONObject(index), 40), 0);
            }
        });
    }

    /** Affiliates one's own club to one's first club, named by its code; it becomes the principal club. */
    private void affiliateClub(String clubId, PlayerPrincipalClub principal) {
        LinearLayout form = column();
        TextView status = text(principal.affiliationExplanation(), 13);
        status.setTag("clubs.affiliate.status");
        EditText code = field("Código del club", "clubs.affiliate.code", InputType.TYPE_CLASS_NUMBER);
        // The code field starts with the principal club's suggestion.
        code.setText(principal.initialAffiliationCode("", false, false));
        form.addView(status);
        form.addView(code);
        AlertDialog dialog = dialog().setTitle("Afiliar mi club").setView(form).setNegativeButton("Cancelar", null)
                .setPositiveButton("Afiliar", null).create();
        // Shown before getButton, since an AlertDialog's buttons exist only once it is shown; the
        // replaced listener keeps the dialog open after a wrong code.
        NativeActionSheet.showImmersive(dialog);
        BooleanSupplier current = current();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String typed = code.getText().toString().trim();
            // The code must be accepted before any request is made.
            if (!principal.acceptsCode(typed)) {
                status.setText("Ese código no es el de tu primer club.");
                return;
            }
            api.request("/api/union/applications", null, (value, error) -> {
                JSONArray applications = value == null ? null : value.optJSONArray("applications");
                String applicationId = "";
                // If several applications name this club, the last one found wins.
                for (int index = 0; applications != null && index < applications.length(); index++)
                    if (clubId.equals(applications.optJSONObject(index).optString("clubId")))
                        applicationId = applications.optJSONObject(index).optString("id");
                if (!current.getAsBoolean()) return;
                if (applicationId.isEmpty()) {
                    status.setText(error != null ? error.getMessage() : "No se encontró la solicitud de tu club.");
                    return;
                }
                api.mutate(actor, UnionAcknowledgement.AFFILIATION, json("applicationId", applicationId, "parentPublicId", typed),
                        (result, failure) -> {
                            if (!current.getAsBoolean()) return;
                            if (failure != null) {
                                status.setText(failure.getMessage());
                                return;
                            }
                            dialog.dismiss();
                            toast("Tu club quedó afiliado a " + result.optJSONObject("affiliation").optString("parentName") + ".");
                            // The union is read again before Clubes reopens, so the list reflects
                            // the affiliation.
                            readUnion(this::showClubs);
                        });
            });
        });
    }

    /** Makes clubId the club the lobby plays in (ClubOpening). */
    private void chooseClub(String clubId) {
        ClubOpening opening = new ClubOpening(clubId, ClubOpening.projection(union));
        if (!opening.valid()) {
            toast("Ese club ya no está disponible para jugar.");
            return;
        }
        // The ticket lets isCurrent ignore replies belonging to earlier choices.
        int ticket = opening.nextCallback();
        BooleanSupplier current = current();
        api.mutate(actor, ClubOpening.ROUTE, json("clubId", clubId, "expectedVersion", opening.expectedVersion,
                "requestId", opening.requestId), (result, error) -> api.request("/api/union", null, (value, readError) -> {
            if (!opening.isCurrent(ticket, current.getAsBoolean())) return;
            if (value != null) union = value;
            ClubOpening.Outcome outcome = opening.outcome(ClubOpening.projection(value));
            // CONFIRMED toasts success; UNCHANGED with a mutation error shows that error; any
            // other outcome asks the player to check the clubs.
            toast(outcome == ClubOpening.Outcome.CONFIRMED ? "Ahora juegas en este club."
                    : outcome == ClubOpening.Outcome.UNCHANGED && error != null ? error.getMessage()
                    : "La selección de club cambió. Revisa tus clubes.");
            // Dropping home forces a rebuild for the club now active.
            home = null;
            home();
        }));
    }

    /** Builds the club's tools and opens them once its lifecycle and logo data are bound (the screens read them when built). */
    private void openClub(String clubId, Consumer<ClubToolsPanel> open) {
        JSONObject member = membership(clubId);
        // No membership reads as role "player".
        String role = member == null ? "player" : member.optString("role", "player");
        // Agents and super agents are club staff too (ClubToolsPanel's roster filters and member groups): the counter opens on their wallet.
        boolean manager = role.matches("owner|admin|gestor|sa|agent");
        // One tools panel at a time; the previous one closes first.
        if (clubTools != null) clubTools.close();
        BooleanSupplier current = current();
        ClubToolsPanel tools = new ClubToolsPanel(this, api, actor, clubId, role, manager, current, () -> true,
                this::openCardRoom, this::openHistory, this::exportReport, dark);
        tools.earningsContext(() -> manager);
        tools.principalEarningsContext(this::unionAdmin);
        tools.unionHistoryAccess(this::unionAdmin);
        tools.principalCounter(this::unionAdmin, () -> showUnionAllocation(clubId, "", false, current, tools::invalidateFinancial));
        tools.unionRequests(() -> showUnionRequests(clubId));
        clubTools = tools;
        // Access is read first, then the club rows for the logo, then the screen opens; it opens
        // only on the same sign-in and while these tools are still the latest, even if either read
        // failed.
        api.request("/api/union/club-tools?clubId=" + clubId + "&section=access", null, (access, error) -> {
            if (access != null && current.getAsBoolean()) tools.clubAccess(access, this::readUnion);
            api.request("/api/union/clubs", null, (value, clubsError) -> {
                JSONArray rows = value == null ? null : value.optJSONArray("clubs");
                for (int index = 0; rows != null && index < rows.length(); index++)
                    if (clubId.equals(rows.optJSONObject(index).optString("id")))
                        tools.clubLogo(rows.optJSONObject(index), () -> paintClub());
                if (current.getAsBoolean() && clubTools == tools) open.accept(tools);
            });
        });
    }

    /** A club's chip requests to the union, and a new one. */
    private void showUnionRequests(String clubId) {
        LinearLayout list = column();
        EditText amount = amountInput("club.requests.amount");
        list.addView(amount);
        AlertDialog dialog = dialog().setTitle("Solicitudes de fichas a la Unión").setView(scroll(list))
                .setNegativeButton("Cerrar", null).setPositiveButton("Pedir fichas", null).create();
        BooleanSupplier current = current();
        api.request("/api/club/requests?clubId=" + clubId, null, (value, error) -> {
            JSONArray requests = value == null ? null : value.optJSONArray("requests");
            // Rows are added only while the dialog is showing.
            for (int index = 0; requests != null && index < requests.length() && dialog.isShowing(); index++) {
                JSONObject request = requests.optJSONObject(index);
                ClubExchangeCard card = ClubExchangeCard.request(this, request);
                // The union's administration decides a pending request from its card.
                if ("pending".equals(request.optString("status")))
                    card.setOnClickListener(tapped -> { if (unionAdmin()) decideUnionRequest(clubId, request, dialog, current); });
                list.addView(card);
            }
            JSONArray operations = value == null ? null : value.optJSONArray("operations");
            for (int index = 0; operations != null && index < operations.length() && dialog.isShowing(); index++)
                list.addView(ClubExchangeCard.operation(this, operations.optJSONObject(index)));
        });
        // The positive button's listener is replaced after show, so a failed request keeps the
        // dialog open and only a success closes it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                api.mutate(actor, "/api/club/requests", json("clubId", clubId, "amount", ChipInput.read(amount, 0),
                        "denominationVersion", 2), (request, error) -> {
                    if (!current.getAsBoolean()) return;
                    toast(error != null ? error.getMessage() : "Solicitud enviada a la Unión.");
                    if (error == null) dialog.dismiss();
                })));
        NativeActionSheet.showImmersive(dialog);
    }

    /** Approves or rejects a club's chip request to the union, then shows the club's requests again. */
    private void decideUnionRequest(String clubId, JSONObject request, AlertDialog requests, BooleanSupplier current) {
        // Each decision closes the requests dialog and opens it again, which reloads the list,
        // after success and failure alike.
        BiConsumer<String, String> decide = (decision, done) -> api.mutate(actor, "/api/club/requests/decision",
                json("id", request.optString("id"), "decision", decision), (result, error) -> {
                    if (!current.getAsBoolean()) return;
                    toast(error != null ? error.getMessage() : done);
                    requests.dismiss();
                    showUnionRequests(clubId);
                });
        NativeActionSheet.showImmersive(dialog().setTitle("Solicitud de fichas").setMessage(ChipDisplay.amount(request.optLong("amount")))
                .setNeutralButton("Cerrar", null).setNegativeButton("Rechazar", (shown, which) -> decide.accept("reject", "Solicitud rechazada."))
                .setPositiveButton("Aprobar", (shown, which) -> decide.accept("approve", "Solicitud aprobada.")).create());
    }

    private void showCounter() {
        String clubId = activeClubId();
        JSONArray clubs = activeClub().optJSONArray("clubs");
        // Without an active club the counter opens on the first club listed; with no club at all
        // it only toasts.
        if (clubId.isEmpty() && clubs != null && clubs.length() > 0) clubId = clubs.optJSONObject(0).optString("clubId");
        if (clubId.isEmpty()) toast("El contador se abre desde un club. Entra en un club primero.");
        else openClub(clubId, ClubToolsPanel::accounting);
    }

    private void showUnion() {
        // One union panel at a time.
        if (unionPanel != null) unionPanel.close();
        unionPanel = new UnionPanel(this, api, secure, actor, current(), this::readUnion);
        // The last total read, or -1 before any.
        unionPanel.setTableCount(tableCount);
        // The panel has already made the club the active one; the lobby follows it.
        unionPanel.setOnEnterClub(clubId -> {
            unionPanel.close();
            home();
        });
        // A confirmed new club is listed in Clubes ("Tu club aparecerá en Mis clubes").
        unionPanel.setOnApplicationSent(() -> {
            unionPanel.close();
            readUnion(this::showClubs);
        });
        unionPanel.open();
    }

    private void showNetwork() { showNetwork(""); }

    /** The union's network (clubId "") or, for its owner, the chain of one club. */
    private void showNetwork(String ownClubId) {
        if (network != null) network.close();
        JSONObject root = union == null ? null : union.optJSONObject("union");
        // The network is keyed by the own club for an owner's chain, otherwise by the union's id,
        // or "" when the union is not known.
        network = new ClubNetworkSession(this, api, actor, ownClubId, !ownClubId.isEmpty() ? ownClubId : root == null ? "" : root.optString("id"), dark, current(),
                () -> network = null, this::openUnifiedInbox, () -> showBaccarat(true),
                (clubId, playerId, withdraw, stillOpen, changed) -> showUnionAllocation(clubId, playerId, withdraw, stillOpen, changed));
        network.open(true);
    }

    void openUnifiedInbox(View anchor) {
        // One inbox at a time; its count callback is showUnread, so the home badge follows what
        // the inbox reads.
        if (inbox != null) inbox.close();
        inbox = new NotificationInbox(this, api, actor, current(), this::showUnread, pending -> { }, recharges::invalidate,
                item -> openClub(item.clubId, ClubToolsPanel::requests), anchor, dark);
        inbox.open();
    }

    /** The unread notices' count from the first notices page, for the home. */
    private void readUnread() {
        BooleanSupplier current = current();
        // A limit of 1 suffices because only the page's badge count is used.
        api.request("/api/club/notifications?limit=1", null, (page, error) -> {
            if (page != null && current.getAsBoolean()) showUnread(NotificationState.badgeCount(page));
        });
    }

    /** The unread count on the home's Avisos, the club tray and the network. */
    private void showUnread(int count) {
        unread = count;
        Button notices = home == null ? null : home.findViewWithTag("home.inbox");
        // E.g. count 3 shows "Avisos (3)", and 0 shows plain "Avisos".
        if (notices != null) notices.setText(count > 0 ? "Avisos (" + count + ")" : "Avisos");
        ClubAgentBar tools = home == null ? null : home.findViewWithTag("club.agent.bar");
        if (tools != null) tools.setUnread(count);
        if (network != null) network.setUnifiedNoticeCount(count);
    }

    private void openProfileMenu(View trigger) {
        List<HomeProfileMenu.Action> actions = new ArrayList<>();
        actions.add(new HomeProfileMenu.Action("moderation", "Seguridad y denuncias", moderation::open));
        actions.add(new HomeProfileMenu.Action("currency", "Moneda de la cuenta", this::chooseAccountCurrency));
        actions.add(new HomeProfileMenu.Action("theme", dark ? "Tema claro" : "Tema oscuro", this::switchTheme));
        actions.add(new HomeProfileMenu.Action("photo", "Foto de perfil", () -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/png"), PROFILE_PHOTO_REQUEST)));
        actions.add(new HomeProfileMenu.Action("signout", "Cerrar sesión", this::signOut));
        HomeProfileMenu menu = new HomeProfileMenu(this, trigger, username, dark, actions, Runnable::run);
        // The counter entry appears only when the player has at least one club.
        menu.setCounterAction(activeClub().optJSONArray("clubs") == null
                || activeClub().optJSONArray("clubs").length() == 0 ? null : this::showCounter, false);
        menu.show();
    }

    /** Switches the stored appearance; showHome rebuilds the home in it (HomeThemeSession). */
    private void switchTheme() {
        // SharedPreferences.apply updates the in-memory value at once, so showHome on the next
        // line already reads the new appearance and rebuilds the home.
        getSharedPreferences("appearance", MODE_PRIVATE).edit().putBoolean("darkHome", !dark).apply();
        showHome();
    }

    /** The account's display currency: one of the offered codes, confirmed by POST /api/auth/currency. */
    private void chooseAccountCurrency() {
        BooleanSupplier current = current();
        api.request("/api/auth/currencies", null, (options, error) -> {
            JSONArray codes = options == null ? null : options.optJSONArray("currencies");
            if (!current.getAsBoolean()) return;
            if (codes == null) {
                toast(error != null ? error.getMessage() : "No se pudieron leer las monedas.");
                return;
            }
            String[] names = new String[codes.length()];
            // The dialog lists AccountCurrencyState names; a tap sends the code at the same index.
            for (int index = 0; index < names.length; index++) names[index] = AccountCurrencyState.name(codes.optString(index));
            NativeActionSheet.showImmersive(dialog().setTitle("Moneda de la cuenta").setItems(names, (shown, which) ->
                    api.mutate(actor, "/api/auth/currency", json("displayCurrency", codes.optString(which)), (result, failure) -> {
                        // After success the account is read again and the home rebuilt around the
                        // new currency.
                        if (!current.getAsBoolean()) return;
                        if (failure != null) toast(failure.getMessage());
                        else readAccount(this::showHome);
                    })).create());
        });
    }

    /** The chosen picture becomes the profile photo, against the profile's current version. */
    private void uploadProfilePhoto(android.net.Uri picture) {
        String photo;
        try (java.io.InputStream in = getContentResolver().openInputStream(picture)) {
            // The whole picture is read into memory and encoded as one base64 data URL labelled
            // PNG; the stream closes with the try block.
            photo = "data:image/png;base64," + android.util.Base64.encodeToString(in.readAllBytes(), android.util.Base64.NO_WRAP);
        } catch (Exception unreadable) {
            toast("No se pudo leer la foto elegida.");
            return;
        }
        BooleanSupplier current = current();
        // The profile is read first so the upload names the version it replaces.
        api.readProfilePhoto(actor, actor, (read, error) -> {
            if (!current.getAsBoolean()) return;
            if (error != null) toast(error.getMessage());
            else api.mutate(actor, "/api/profile/photo", json("photoDataUrl", photo, "expectedVersion",
                    read.optJSONObject("profile").optLong("version")), (saved, failure) -> {
                        if (current.getAsBoolean()) toast(failure != null ? failure.getMessage() : "Foto de perfil guardada.");
                    });
        });
    }

    // ---- union directory, recharge ----

    private void showUnionDirectory() {
        // Single-slot arrays shared with the reload and click helpers: cursor is the page offset,
        // selected the club last tapped.
        long[] cursor = {0};
        JSONObject[] selected = {null};
        LinearLayout form = column();
        TextView status = text("Consultando clubes…", 13);
        TextView list = text("", 15);
        list.setTag("union.directory.list");
        list.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        Button action = button("Pedir entrada", "union.directory.join", null);
        // The join button stays disabled until a club the player has not joined is tapped.
        action.setEnabled(false);
        form.addView(status);
        form.addView(list);
        form.addView(action);
        AlertDialog dialog = dialog().setTitle("Clubes de la Unión").setView(scroll(form)).setNegativeButton("Cerrar", null).create();
        // The reload is tied to this sign-in's generation and actor, with an empty query.
        Runnable reload = new UnionDirectoryReload(this, cursor, dialog, generation, actor, status,
                selected, "", list, action);
        action.setOnClickListener(new UnionJoinRequestClick(this, dialog, selected, generation,
                "Quiero entrar al club.", status, reload));
        NativeActionSheet.showImmersive(dialog);
        reload.run();
    }

    void reloadUnionDirectory(long[] cursor, AlertDialog dialog, long signedIn,
            String expectedActor, TextView status, JSONObject[] selected, String query, TextView list, Button action) {
        api.unionDirectory(actor, "section=clubs&limit=50&offset=" + cursor[0], (page, error) -> {
            // A reply is dropped once the dialog has closed or the sign-in has changed.
            if (!dialog.isShowing() || signedIn != generation || !expectedActor.equals(actor)) return;
            JSONArray clubs = page == null ? null : page.optJSONArray("clubs");
            if (clubs == null) {
                status.setText(error != null ? error.getMessage() : "No se pudo leer el directorio.");
                return;
            }
            // Without a total, the page length counts as the total, which leaves no "Más clubes"
            // link.
            long total = page.optLong("total", clubs.length());
            // The status line changes only while the list is still empty, i.e. for the first page
            // shown.
            if (list.length() == 0) status.setText(total == 0 ? "La Unión todavía no tiene clubes." : "Toca un club para elegirlo.");
            android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder();
            for (int index = 0; index < clubs.length(); index++) {
                JSONObject club = clubs.optJSONObject(index);
                link(text, club.optString("name") + (club.optBoolean("isMember") ? " · ya eres miembro" : ""), () -> {
                    selected[0] = club;
                    action.setText("Pedir entrada a " + club.optString("name"));
                    action.setEnabled(!club.optBoolean("isMember"));
                });
            }
            // Pages move by 50: from offset 100 the back link goes to 50, and it never goes below
            // 0.
            if (cursor[0] > 0) link(text, "‹ Clubes anteriores", () -> {
                cursor[0] = Math.max(0, cursor[0] - 50);
                new UnionDirectoryReload(this, cursor, dialog, signedIn, expectedActor, status,
                        selected, query, list, action).run();
            });
            // "Más clubes" appears only when rows remain past this page: offset 50 with 50 rows
            // and total 120 shows it, offset 100 with 20 rows does not.
            if (cursor[0] + clubs.length() < total) link(text, "Más clubes ›", () -> {
                cursor[0] += 50;
                new UnionDirectoryReload(this, cursor, dialog, signedIn, expectedActor, status,
                        selected, query, list, action).run();
            });
            list.setText(text);
        });
    }

    void requestUnionClubEntry(AlertDialog dialog, JSONObject[] selected,
            long signedIn, String message, TextView status, Runnable reload, View clicked) {
        JSONObject club = selected[0];
        // Nothing happens without a selection, after the dialog closes, or after a new sign-in.
        if (club == null || !dialog.isShowing() || signedIn != generation) return;
        clicked.setEnabled(false);
        status.setText("Enviando la solicitud…");
        api.mutate(actor, "/api/union/membership-requests", json("clubId", club.optString("id"), "message", message),
                (result, error) -> {
                    if (!dialog.isShowing()) return;
                    status.setText(error != null ? error.getMessage() : "Solicitud enviada a " + club.optString("name") + ".");
                    // The button comes back only after a failure; after a success the selection is
                    // cleared and the page reloads.
                    clicked.setEnabled(error != null);
                    if (error == null) {
                        selected[0] = null;
                        reload.run();
                    }
                });
    }

    private static void link(android.text.SpannableStringBuilder text, String label, Runnable open) {
        // The span covers the label but not its newline, so only the text itself reacts to taps.
        int start = text.length();
        text.append(label).append("\n");
        text.setSpan(new android.text.style.ClickableSpan() {
            @Override public void onClick(View view) { open.run(); }
        }, start, start + label.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * "Recargar fichas" / "Retirar fichas" for one player of a club: amount in a chosen currency,
     * optional debt, one review tap, then POST /api/club/admin/chips.
     */
    void showUnionAllocation(String clubId, String playerId, boolean withdraw, BooleanSupplier still, Runnable changed) {
        // Without a player, the club's members are listed first, and the one chosen reopens this
        // dialog as a recharge (withdraw false).
        if (playerId.isEmpty()) {
            api.principalDebtMembers(actor, clubId, (value, error) -> {
                JSONArray members = value == null ? null : value.optJSONArray("members");
                if (!still.getAsBoolean()) return;
                if (members == null || members.length() == 0) {
                    toast(error != null ? error.getMessage() : "El club todavía no tiene jugadores.");
                    return;
                }
                String[] names = new String[members.length()];
                for (int index = 0; index < names.length; index++) names[index] = members.optJSONObject(index).optString("username");
                NativeActionSheet.showImmersive(dialog().setTitle("Recargar fichas · elige el jugador").setItems(names,
                        (shown, which) -> showUnionAllocation(clubId, members.optJSONObject(which).optString("userId"),
                                false, still, changed)).create());
            });
            return;
        }
        // Single-slot arrays hold the dialog's state so the helper objects and the lambdas share
        // and update the same values.
        boolean[] sending = {false};
        ChipDisplay.Rate[] rate = {ChipDisplay.currentRate()};
        Runnable[] refresh = {null};
        long[] revision = {0};
        DebtOperationQuote[] quote = {null};
        OperationCurrencyPanel.MovementAmount[] movement = {null};
        String[] reviewed = {""};
        // stage 0 means no review yet; 1 means the current text has been reviewed and the next tap
        // sends.
        int[] stage = {0};
        AlertDialog[] shown = {null};
        // A single target: the chosen player in this club.
        ArrayList<JSONObject> targets = new ArrayList<>(List.of(json("clubId", clubId, "userId", playerId)));
        EditText amount = new EditText(this);
        amount.setTag("union.recharge.amount");
        amount.setHint("Importe");
        OperationCurrencyPanel currency = new OperationCurrencyPanel(this, dark, api, actor, still,
                new UnionAllocationRateChoice(this, amount, sending, withdraw, rate, clubId, refresh));
        // Changing the debt option sends the review back to stage 0.
        RechargeDebtOption debt = new RechargeDebtOption(this, dark, api, actor, false, still, () -> stage[0] = 0);
        debt.target(clubId, playerId);
        debt.positiveRecharge(!withdraw);
        TextView status = text("", 13);
        status.setTag("union.recharge.status");
        DebtWithdrawalReview review = new DebtWithdrawalReview(this, new ClubPanel.Palette(this, dark),
                "union.recharge.applyDebt", checked -> refresh[0].run());
        review.show(withdraw);
        // Any change to the amount, rate or debt review drops the quote and the review; the bumped
        // revision lets a late quote reply see it is outdated.
        refresh[0] = () -> {
            revision[0]++;
            quote[0] = null;
            stage[0] = 0;
            movement[0] = currency.movementAmount(amount.getText().toString(), 9_007_199_254_740_991L);
            status.setText("");
        };
        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refresh[0].run(); }
            @Override public void afterTextChanged(Editable editable) { }
        });
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(currency.view());
        form.addView(amount);
        form.addView(debt.view());
        form.addView(review.view());
        form.addView(status);
        shown[0] = dialog().setTitle(withdraw ? "Retirar fichas" : "Recargar fichas").setView(scroll(form))
                .setNegativeButton("Cancelar", null).setPositiveButton(withdraw ? "Retirar" : "Recargar", null).create();
        // submit reads and writes the same arrays as refresh, so edits and taps work on one state.
        Runnable submit = new UnionAllocationSubmit(this, sending, still, targets,
                new RechargeDebtOption[] {debt}, withdraw, amount, revision, quote, movement, reviewed, status, review, stage,
                false, shown, changed);
        // Replaced after show, so the dialog stays open between the review tap and the confirm
        // tap.
        shown[0].setOnShowListener(opened -> shown[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> submit.run()));
        // Closing the dialog by any path releases the currency and debt helpers.
        shown[0].setOnDismissListener(closed -> {
            currency.close();
            debt.close();
        });
        ChipInput.bind(amount, rate[0]);
        NativeActionSheet.showImmersive(shown[0]);
        currency.refresh();
    }

    void chooseUnionAllocationRate(EditText amount, boolean[] sending, boolean withdraw,
            ChipDisplay.Rate[] rate, String clubId, Runnable[] refresh, ChipDisplay.Rate chosen) {
        // A rate chosen while a request is in flight, or a null choice, is ignored.
        if (sending[0] || chosen == null) return;
        rate[0] = chosen;
        ChipInput.bind(amount, chosen);
        if (refresh[0] != null) refresh[0].run();
    }

    void submitUnionAllocation(boolean[] sending, BooleanSupplier still,
            ArrayList targets, RechargeDebtOption[] debt, boolean withdraw, EditText amount, long[] revision,
            DebtOperationQuote[] quote, OperationCurrencyPanel.MovementAmount[] movement, String[] reviewed, TextView status,
            DebtWithdrawalReview review, int[] stage, boolean clubAdjustment, AlertDialog[] dialog, Runnable changed) {
        // A tap while sending, or after sign-out, does nothing.
        if (sending[0] || !still.getAsBoolean()) return;
        JSONObject target = (JSONObject) targets.get(0);
        String clubId = target.optString("clubId"), playerId = target.optString("userId"), typed = amount.getText().toString();
        OperationCurrencyPanel.MovementAmount draft = movement[0];
        if (draft == null) {
            status.setText("Escribe un importe válido.");
            return;
        }
        if (!debt[0].valid()) {
            status.setText("Espera a que termine la comprobación de la deuda.");
            return;
        }
        String code = draft.fxIntent.optString("code");
        // A withdrawal that applies debt asks for a quote first; the reply counts only if no edit
        // came since (same revision) and the dialog is still open.
        if (withdraw && review.checked() && quote[0] == null) {
            long asked = revision[0];
            sending[0] = true;
            status.setText("Consultando la deuda…");
            api.principalDebtOperationQuote(actor, clubId, playerId, "withdraw", true, code, typed, (result, error) -> {
                sending[0] = false;
                if (asked != revision[0] || !dialog[0].isShowing()) return;
                try {
                    quote[0] = DebtOperationQuote.read(result, clubId, playerId, "withdraw", code, typed);
                } catch (RuntimeException invalid) {
                    status.setText(error != null ? error.getMessage() : "No se pudo comprobar el desglose de la deuda.");
                    return;
                }
                // The quote doubles as the review step, so the next tap with the same text sends.
                reviewed[0] = typed;
                stage[0] = 1;
                status.setText(DebtPreviewText.quote("Retiro", quote[0].summary, dark));
            });
            return;
        }
        // The first tap, or any tap after the text changed, only shows the amount: type 500 and
        // tap to see it, tap again with the same text to send.
        if (stage[0] == 0 || !typed.equals(reviewed[0])) {
            reviewed[0] = typed;
            stage[0] = 1;
            status.setText((withdraw ? "Retiro · " : "Recarga · ") + ChipDisplay.amount(draft.chips)
                    + ". Toca otra vez para confirmar.");
            return;
        }
        JSONObject body = json("clubId", clubId, "targetUserId", playerId, "denominationVersion", 2);
        try {
            // With a quote, amount and fx intent come from the quote and the amount is its summary
            // amount negated; otherwise a withdrawal negates the typed chips and a recharge sends
            // them as they are.
            if (quote[0] != null) body.put("amount", -quote[0].summary.amount).put("fxIntent", quote[0].fxIntent)
                    .put("debtWithdrawal", DebtWithdrawalReview.single(quote[0].summary));
            else body.put("amount", withdraw ? -draft.chips : draft.chips).put("fxIntent", draft.fxIntent)
                    .put("recordDebt", debt[0].checked());
            if (clubAdjustment) body.put("clubAdjustment", true);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        sending[0] = true;
        status.setText("Confirmando…");
        api.mutate(actor, RechargeDebtPolicy.ROUTE, body, (result, error) -> {
            sending[0] = false;
            // sending is released before this check, so a reply after the dialog closed still
            // frees the form.
            if (!dialog[0].isShowing()) return;
            if (error != null) {
                status.setText(error.getMessage());
                return;
            }
            dialog[0].dismiss();
            // changed runs, then the receipt shows.
            changed.run();
            DebtCashReceipt.show(this, dark, result);
        });
    }

    // ---- seat queue, PIN, voice, microphone, location ----

    boolean automaticSeating() {
        // Automatic seating is on only for tableSeating version 1; any other version, or no entry,
        // means off.
        JSONObject seatingFeature = capabilities.optJSONObject("tableSeating");
        return seatingFeature != null && seatingFeature.optInt("version") == 1;
    }

    /**
     * Table play needs a live sign-in and an account already read.
     */
    boolean tablePlayAllowed() { return alive() && account != null; }

    boolean tableQueuePending() {
        try {
            JSONObject pending = api.pendingIntent(actor);
            // A pending request counts as a queue request only if its route starts with the
            // seating route; a read failure counts as none.
            return pending != null && pending.optString("route").startsWith(TableSeating.ROUTE);
        } catch (Exception unreadable) {
            return false;
        }
    }

    boolean queuedForTable(String game, String roomId) { return seating != null && seating.waitingFor(game, roomId); }

    /**
     * Position 0 when not waiting for that room.
     */
    int tableQueuePosition(String game, String roomId) { return queuedForTable(game, roomId) ? seating.position : 0; }

    /**
     * Not while another queue request is in flight.
     */
    boolean canCheckTableQueue(String game, String roomId) { return queuedForTable(game, roomId) && !queueBusy; }

    /** Reads the entry again while a change told by the "seating" topic is unread; true = the tap is taken by the read. */
    boolean checkTableQueue(String game, String roomId) {
        // false when the room is not queued, a request is busy, or no change is unread; the flag
        // is cleared before the read, so a second tap does not start another.
        if (!canCheckTableQueue(game, roomId) || !seatingUnread) return false;
        seatingUnread = false;
        queueBusy = true;
        // Panels repaint at once to show the busy state.
        seatingChanged();
        BooleanSupplier current = current();
        api.request(TableSeating.ROUTE, null, (value, error) -> {
            // queueBusy is released before the staleness check, so a stale reply still frees the
            // queue.
            queueBusy = false;
            if (!current.getAsBoolean()) return;
            // An error sets the flag again, so the next tap retries the read, and its message is
            // kept for this room.
            seatingUnread |= error != null;
            if (error != null) queueProblems.put(game + ":" + roomId, error.getMessage());
            else seated(TableSeating.read(value));
            seatingChanged();
        });
        return true;
    }

    String tableQueueActionProblem(String game, String roomId) {
        // While busy, that is the only problem reported.
        if (queueBusy) return "Comprobando la cola…";
        // Another pending request that is not a queue request blocks queue actions until it is
        // retried.
        return api.hasPending(actor) && !tableQueuePending()
                ? "Hay una solicitud pendiente de confirmar. Reintenta esa misma solicitud." : "";
    }

    String tableQueueProblem(String game, String roomId) {
        // A rejected entry for this same game and room explains itself first, with a default text
        // for an empty reason; otherwise the stored problem, or "".
        if (seating != null && "rejected".equals(seating.status) && seating.game.equals(game)
                && seating.sourceRoom.equals(roomId))
            return seating.reason.isEmpty() ? "No se pudo asignar un asiento en esta mesa." : seating.reason;
        String problem = queueProblems.get(game + ":" + roomId);
        return problem == null ? "" : problem;
    }

    void showTableQueueProblem(String game, String roomId, String message) {
        // Stored per room and shown at the panels' next repaint.
        queueProblems.put(game + ":" + roomId, message);
        seatingChanged();
    }

    boolean tableQueueBusy() { return queueBusy; }

    void leaveTableSeating() {
        // Nothing to leave, or a request already in flight.
        if (seating == null || queueBusy) return;
        JSONObject body;
        try {
            body = TableSeating.cancelUnconfirmed(json("requestId", seating.requestId, "game", seating.game,
                    "roomId", seating.sourceRoom));
        } catch (JSONException | IllegalArgumentException invalid) {
            // A cancel body that cannot be built drops the entry locally without asking the
            // server.
            seating = null;
            seatingChanged();
            return;
        }
        queueBusy = true;
        seatingChanged();
        BooleanSupplier current = current();
        api.mutate(actor, TableSeating.CANCEL, body, (value, error) -> {
            // Released before the staleness check, as in checkTableQueue.
            queueBusy = false;
            if (!current.getAsBoolean()) return;
            if (error != null) toast(error.getMessage());
            else seated(TableSeating.read(value));
            seatingChanged();
        });
    }

    void paintTableQueueButton(Button button, String game, String roomId, boolean full) {
        TableSeating.paintButton(button, queuedForTable(game, roomId), tableQueuePosition(game, roomId), full);
    }

    void queueTableSeat(String game, JSONObject table, Long buyIn, Long stake, Long passFee, BooleanSupplier stillValid) {
        // The PIN comes first; TableQueueOffer then carries the table's terms on to
        // offerTableQueue.
        withTablePin(game, table, true, stillValid, new TableQueueOffer(this, stillValid, game,
                table.optString("id"), buyIn, stake, passFee));
    }

    void queueChessSeat(JSONObject table, BooleanSupplier stillValid) {
        // Chess queues with its stake only, no buy-in or pass fee.
        queueTableSeat("chess", table, null, table.optLong("stake"), null, stillValid);
    }

    void offerTableQueue(BooleanSupplier still, String game, String roomId,
            Long buyIn, Long stake, Long passFee) {
        if (!still.getAsBoolean()) return;
        // Each known term gets its own line: stake 100 and buy-in 500 with no pass fee give an
        // "Apuesta" line and an "Entrada" line, as ChipDisplay formats them; a buy-in of 0 still
        // shows, a zero stake or fee does not.
        String terms = (stake != null && stake > 0 ? "Apuesta · " + ChipDisplay.amount(stake) + "\n" : "")
                + (passFee != null && passFee > 0 ? "Pase · " + ChipDisplay.amount(passFee) + "\n" : "")
                + (buyIn != null ? "Entrada · " + ChipDisplay.amount(buyIn) + "\n" : "");
        NativeActionSheet.showImmersive(TableSeating.fixedEntry(this, dark, terms
                + "La mesa está llena. Entrarás en la cola y te sentarás cuando se libere un asiento.", () -> {
            // Checked again at the confirm tap; a request already in flight wins.
            if (!still.getAsBoolean() || queueBusy) return;
            JSONObject body = json("game", game, "roomId", roomId);
            // The buy-in goes in only when given.
            if (buyIn != null) put(body, "buyIn", buyIn);
            queueBusy = true;
            seatingChanged();
            api.mutate(actor, TableSeating.ROUTE, body, (value, error) -> queued(game, roomId, body, still, value, error));
        }));
    }

    private void queued(String game, String roomId, JSONObject body, BooleanSupplier still, JSONObject value,
            NativeApi.ApiError error) {
        // Released first, even when the activity is gone.
        queueBusy = false;
        // Only destruction or sign-out stops the handling; no sign-in generation is compared here.
        if (!alive()) return;
        if (error == null) {
            queueProblems.remove(game + ":" + roomId);
            seated(TableSeating.read(value));
        } else if (!offerLocationAdmissionRetry(actor, TableSeating.ROUTE, body, error, still, false,
                (retry, retryError) -> queued(game, roomId, body, still, retry, retryError), this::seatingChanged)) {
            queueProblems.put(game + ":" + roomId, error.getMessage());
        }
        seatingChanged();
    }

    private void seated(TableSeating entry) {
        // Any entry, whatever its status, replaces the stored one; only "seated" gets the toast
        // and, for chess, the seat handover.
        seating = entry;
        if (entry == null || !"seated".equals(entry.status)) return;
        toast("Se liberó un asiento. Ya estás en la mesa.");
        if (chess != null && "chess".equals(entry.game)) chess.seatGiven(entry.sourceRoom, entry.assignedRoom);
    }

    private void seatingChanged() {
        // Every queue change reaches all open table panels, which repaint their queue buttons.
        if (dominoLobby != null) dominoLobby.seatingChanged();
        if (dominoOnline != null) dominoOnline.seatingChanged();
        if (chess != null) chess.seatingChanged();
        if (baccarat != null) baccarat.seatingChanged();
    }

    void confirmAutomaticChess(JSONObject table, BooleanSupplier still, Consumer<String> admitted) {
        long stake = table.optLong("stake");
        NativeActionSheet.showImmersive(TableSeating.fixedEntry(this, dark, "Asiento automático\n"
                + (stake > 0 ? "Entrada · " + ChipDisplay.amount(stake) : "Entrada sin fichas"), () -> {
            // Voice admission starts only if still valid at the confirm tap.
            if (still.getAsBoolean()) prepareSeatVoice(table.optString("id"), still, admitted, this::notice);
        }));
    }

    void withTablePin(String game, JSONObject table, boolean seating, BooleanSupplier still, Runnable then) {
        // The PIN flow gets game, room id and table; then runs only once the table is unlocked.
        pins.enter(api, actor, game, table.optString("id"), table, seating, dark, still, then);
    }

    /**
     * After revoke, the next entry to that room asks for the PIN again.
     */
    void forgetTablePin(String game, String roomId) { pins.revoke(game, roomId); }

    boolean recoverPendingTablePin(String pendingActor, BooleanSupplier active, Runnable retry) {
        // Returns false, doing nothing, when the pending request needs no PIN; otherwise the PIN
        // flow runs retry.
        if (!api.needsTablePin(pendingActor)) return false;
        pins.recover(api, pendingActor, dark, active, retry);
        return true;
    }

    boolean privateTablePinsSupported() { return TablePinAccess.supported(capabilities); }

    static JSONObject withVoiceAdmission(JSONObject body, String admission) {
        // A null or empty admission leaves the body without voiceAdmission.
        if (admission != null && !admission.isEmpty()) put(body, "voiceAdmission", admission);
        return body;
    }

    /**
     * Voice admission before a join: with table voice off the join goes ahead without one;
     * otherwise the microphone is probed first. problem("") is a silent decline.
     */
    void prepareSeatVoice(String roomId, BooleanSupplier current, Consumer<String> ready, Consumer<String> problem) {
        api.voiceRequest(actor, "/api/table-voice/config", null, (config, error) -> {
            if (!current.getAsBoolean()) return;
            // No config, or voice turned off, admits with "", which withVoiceAdmission leaves out
            // of the body.
            if (config == null || !config.optBoolean("enabled")) {
                ready.accept("");
                return;
            }
            // A probe message is a refusal; null means the microphone works, and the room id
            // becomes the admission.
            TableVoice.probe(this, current, message -> {
                if (message != null) {
                    problem.accept(message);
                    return;
                }
                // voiceAdmitted stays true until sign-out, so prepareTableVoice later skips the
                // microphone request.
                voiceAdmitted = true;
                ready.accept(roomId);
            });
        });
    }

    void prepareTableVoice(Runnable admitted) {
        // Once admitted during this sign-in, no permission is asked again.
        if (voiceAdmitted) {
            admitted.run();
            return;
        }
        requestTableMicrophone(() -> {
            voiceAdmitted = true;
            admitted.run();
        }, () -> { });
    }

    boolean tableVoiceAdmitted() { return voiceAdmitted; }

    void requestTableMicrophone(Runnable granted, Runnable denied) { microphone.request(granted, denied); }

    private TableLocationAdvisory.Seat locationSeat() {
        // An open domino table takes precedence; otherwise an open card room, otherwise null.
        JSONObject domino = dominoOnline == null ? null : dominoOnline.locationTable();
        if (domino != null) return TableLocationAdvisory.seat("domino", domino, actor);
        return cardRoom == null || cardView == null ? null : TableLocationAdvisory.seat("cards", cardRoom, actor);
    }

    void activateTableLocation() { location.activate(locationSeat()); }

    /**
     * A join refused for location: the phone's location is read again and the same request resent
     * once, or a player nearby is confirmed when the rules allow it. True when handled.
     */
    boolean offerLocationAdmissionRetry(String seatActor, String route, JSONObject body, NativeApi.ApiError error,
            BooleanSupplier current, boolean direct, NativeApi.Callback retried, Runnable cancelled) {
        String game = TableLocationPolicy.requestGame(route, body);
        // A null scope rules out the location-reading retry; a definitive nearby refusal can still
        // be handled below.
        ForegroundTableLocation.Scope scope = ForegroundTableLocation.Scope.read(seatActor, game, body.optString("roomId"),
                generation);
        // Every resend result passes the same sign-in check before reaching retried.
        NativeApi.Callback resend = (result, failure) -> {
            if (current.getAsBoolean()) retried.done(result, failure);
        };
        if (scope != null && TableLocationPolicy.recoverable(route, body, error)) {
            location.acquireInTable(scope, body.optString("requestId"), true,
                    "TABLE_LOCATION_LOW_PRECISION".equals(error.data.optString("code")), direct, current, failure -> {
                        if (!current.getAsBoolean()) return;
                        if (failure != null) {
                            toast(failure.getMessage());
                            cancelled.run();
                        } else api.mutate(seatActor, route, body, resend);
                    });
            return true;
        }
        if (TableLocationPolicy.definitiveNearby(body, error)) {
            // Only the location rules of the table may allow seating next to another player.
            api.tableLocation(seatActor, null, (zone, zoneError) -> {
                if (!current.getAsBoolean()) return;
                // The zone must allow an override; otherwise the friendly form of the original
                // error is shown and the attempt cancelled.
                if (!TableLocationPolicy.mayOfferOverride(zone)) {
                    toast(TableLocationPolicy.friendly(error).getMessage());
                    cancelled.run();
                } else location.confirmNearby(seatActor, current, confirmed -> {
                    // A confirmed nearby player resends the same body.
                    if (confirmed) api.mutate(seatActor, route, body, resend);
                    else cancelled.run();
                });
            });
            return true;
        }
        // false leaves the error to the caller.
        return false;
    }

    void reportClubLogo(JSONObject club, BooleanSupplier current) {
        // The moderation panel gets the club id and logo version, only while on the same sign-in.
        if (current.getAsBoolean()) moderation.logo(club.optString("id"), club.optLong("logoVersion"));
    }

    // ---- Android callbacks ----

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        openRechargeNotice(intent);
    }

    /**
     * foreground goes true before the tick is posted, because tick returns at once in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (dominoOnline != null) dominoOnline.resumed();
        if (chess != null) chess.resumed();
        if (baccarat != null) baccarat.resumed();
        if (dominoLobby != null) dominoLobby.setPaused(false);
        if (practice != null) practice.setPaused(false);
        if (bolita != null) bolita.setPaused(false);
        if (network != null) network.setPaused(false);
        if (roulette != null) roulette.resumeMicrophone();
        location.resume();
        microphone.resume();
        // Recharges are told connected only while signed in.
        if (alive()) recharges.connected();
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    /**
     * foreground goes false first, so a tick already queued returns early; super.onPause runs
     * last.
     */
    @Override
    protected void onPause() {
        foreground = false;
        if (dominoOnline != null) dominoOnline.paused();
        if (chess != null) chess.paused();
        if (baccarat != null) baccarat.paused();
        if (dominoLobby != null) dominoLobby.setPaused(true);
        if (practice != null) practice.setPaused(true);
        if (bolita != null) bolita.setPaused(true);
        if (network != null) network.setPaused(true);
        location.pause();
        recharges.pause();
        ui.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (chess != null) chess.stopped();
        if (baccarat != null) baccarat.stopped();
        // The union panel's drafts are saved when the activity stops.
        if (unionPanel != null) unionPanel.saveDrafts();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        closeAreas();
        if (debtBadge != null) debtBadge.close();
        location.close();
        microphone.close();
        recharges.close();
        api.close();
        // A null token removes every callback and message on this handler, the tick and the
        // balance refresh alike.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void closeAreas() {
        // leaveArea runs the open area's close (lobbies, tables, casino); the panels below live
        // outside showArea and are closed one by one.
        leaveArea();
        if (practice != null) practice.close();
        if (chess != null) chess.close();
        if (clubTools != null) clubTools.close();
        if (unionPanel != null) unionPanel.close();
        if (network != null) network.close();
        if (inbox != null) inbox.close();
        if (roulette != null) roulette.close();
        // Fields are set to null so later checks skip panels already closed.
        practice = null;
        chess = null;
        clubTools = null;
        unionPanel = null;
        network = null;
        inbox = null;
        roulette = null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (dominoOnline != null) dominoOnline.resizeForWindow();
        if (chess != null) chess.resizeForWindow();
        if (baccarat != null) baccarat.resizeForWindow();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the casino first, then to an open domino table's exit, then from any area
        // to home, and only from the home to the system.
        if (casino != null && casino.back()) return;
        if (dominoOnline != null) dominoOnline.requestExit();
        else if (leave != null) home();
        else super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if ((code == TableVoice.MICROPHONE_REQUEST || code == CHESS_VOICE_REQUEST) && chess != null)
            chess.permissionResult(code, results);
        // && binds tighter than ||: a microphone result reaches the domino table whenever it is
        // open, a domino permission result only while it is requesting.
        if ((code == TableVoice.MICROPHONE_REQUEST || code == DOMINO_PERMISSION_REQUEST && dominoOnline != null
                && dominoOnline.requestingPermission()) && dominoOnline != null) dominoOnline.permissionResult(code, results);
        if (code == RoulettePanel.MICROPHONE_REQUEST && roulette != null) roulette.microphoneResult(permissions, results);
        if (code == TableMicrophonePermission.REQUEST) microphone.permissionResult(code);
        if (code == TableLocationPermission.REQUEST) location.permissionResult(code);
        if (code == RechargeNotifications.PERMISSION_REQUEST) recharges.permissionResult();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a picture returned with RESULT_OK and a URI is uploaded.
        if (request == PROFILE_PHOTO_REQUEST && result == RESULT_OK && data != null && data.getData() != null)
            uploadProfilePhoto(data.getData());
        if (request != ClubLogoEditor.REQUEST_IMAGE) return;
        // A logo image goes to the club tools first, and to the union panel only when the tools
        // are missing or did not take it.
        if (clubTools == null || !clubTools.onActivityResult(request, result, data))
            if (unionPanel != null) unionPanel.onActivityResult(request, result, data);
    }

    /**
     * Every 2 s in the foreground: the open card table is read again, the seat's location kept, and a pending
     * seat request asked how it ended; its outcome is shown and the lobby status (the way back to a seat) read again.
     */
    private void tick() {
        // In the background or signed out the loop ends by not re-posting; onResume and start post
        // it again.
        if (!foreground || !alive()) return;
        if (cardView != null) readCardTable();
        BooleanSupplier current = current();
        api.resolvePendingAdmission(actor, (resolution, error) -> {
            if (!current.getAsBoolean()) return;
            // An empty or null message is skipped by toast, and the lobby status is read again
            // either way.
            toast(AdmissionPendingRecovery.message(resolution));
            readLobbyStatus();
        });
        TableLocationAdvisory.Seat seat = locationSeat();
        // With no seat the foreground location stops; otherwise it is scoped to the seat's game,
        // room and this sign-in.
        if (seat == null) location.stopForeground();
        else location.setForegroundTable(ForegroundTableLocation.Scope.read(actor, seat.game, seat.room, generation));
        location.pulse(seat);
        readLive();
        // Re-posted at the end, so each pass starts 2 s after the previous pass issued its
        // requests, not after their replies.
        ui.postDelayed(tick, 2_000L);
    }

    // ---- small view helpers ----

    private AlertDialog.Builder dialog() {
        // Every dialog uses the alert theme of the appearance in force when it is built.
        return new AlertDialog.Builder(this, new ClubPanel.Palette(this, dark).alertTheme());
    }

    private void toast(String message) {
        // Null or empty messages are skipped, which is how problem("") in prepareSeatVoice stays
        // silent.
        if (!isDestroyed() && message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void notice(String message) { toast(message); }

    /**
     * E.g. 16 dp at density 3 is 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        // The colour comes from the theme at creation, so a theme change shows only in views built
        // afterwards.
        view.setTextColor(theme.ink);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }

    private Button button(String label, String tag, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTag(tag);
        button.setAllCaps(false);
        // A null action leaves the click listener for the caller to set.
        if (action != null) button.setOnClickListener(view -> action.run());
        return button;
    }

    private EditText field(String hint, String tag, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTag(tag);
        field.setSingleLine(true);
        field.setInputType(type);
        return field;
    }

    private EditText amountInput(String tag) {
        EditText field = field("Fichas", tag, InputType.TYPE_CLASS_NUMBER);
        // Every amount field goes through ChipInput.bind.
        ChipInput.bind(field);
        return field;
    }

    private static View detach(View view) {
        // A view that still has a parent cannot be added to another, so reused views are taken off
        // their old one first.
        if (view.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        // Keys and values alternate: json("roomId", id, "seat", 2) gives {"roomId": id, "seat":
        // 2}; an odd count throws ArrayIndexOutOfBoundsException, a non-String key
        // ClassCastException, and a null value leaves its key out.
        for (int index = 0; index < pairs.length; index += 2) put(value, (String) pairs[index], pairs[index + 1]);
        return value;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException invalid) {
            // JSONObject.put throws e.g. for a NaN or infinite number; it is rethrown unchecked as
            // IllegalArgumentException, which leaveTableSeating catches.
            throw new IllegalArgumentException(invalid);
        }
    }
}
