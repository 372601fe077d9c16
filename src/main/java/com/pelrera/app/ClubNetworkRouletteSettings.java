/*
 * Shows a dialog for viewing and editing roulette betting limits (whether bets are accepted, the
 * maximum bet per spin, and the bank's daily loss limit), along with a history summary and an
 * embedded funding view. open builds the dialog and starts read, which fetches settings through
 * NativeApi and binds them. write sends either the pending intent returned by the api or a new
 * request built from the inputs. Shared flags (loading, writing, populating, userEdited) block
 * overlapping requests and decide whether server values may overwrite the inputs, and paint
 * derives every enabled state from them. Static helpers validate server bodies and intents,
 * accepting only the official economy with denomination version 2.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkRouletteSettings {
	static final String ROUTE = "/api/union/network/roulette-settings";
	private static final String TAG = "club.network.roulette";
	/**
	 * 2^53 - 1, the largest integer a double holds exactly; every amount, version and count parsed
	 * here is capped at it.
	 */
	private static final long MAX_SAFE_INTEGER = 9007199254740991L;
	private final Activity activity;
	private final ClubPanel.Palette colors;
	private final NativeApi api;
	private final String actor;
	private final BooleanSupplier currentScope;
	/**
	 * Spanish grouping is used only for the spin count in the history row.
	 */
	private final NumberFormat numbers = NumberFormat.getIntegerInstance(new Locale("es"));
	private ClubNetworkRouletteFunding funding;
	private boolean allowed;
	/**
	 * loading and writing each block read and write while a request is in flight, so only one call
	 * runs at a time.
	 */
	private boolean loading;
	private boolean writing;
	/**
	 * True only inside setInputs, so programmatic fills are not counted as user edits.
	 */
	private boolean populating;
	private boolean userEdited;
	private boolean draftInitialized;
	private AlertDialog dialog;
	private Button refresh;
	private Button save;
	private TextView effective;
	private CheckBox accepting;
	private EditText maxBet;
	private EditText dailyLoss;
	private TextView historyNet, historySpins;
	private TextView feedback;
	/**
	 * Last settings bound from the server; while null the inputs stay disabled and no new request
	 * can be built.
	 */
	private Settings current;
	/**
	 * Intent awaiting confirmation; while non-null the inputs are locked and Save resends it
	 * unchanged.
	 */
	private JSONObject pending;

	ClubNetworkRouletteSettings(Activity activity, boolean dark, NativeApi api,
			String actor, BooleanSupplier currentScope) {
		this.activity = activity;
		this.colors = new ClubPanel.Palette(activity, dark);
		this.api = api;
		this.actor = actor;
		this.currentScope = currentScope;
	}

	/**
	 * Revoking permission also dismisses any open dialog.
	 */
	void setAllowed(boolean allowed) {
		this.allowed = allowed;
		if (!allowed) close();
	}

	void open() {
		// Does nothing without permission, outside the current scope, or when a dialog is already
		// open; otherwise it resets all per-dialog state before building views.
		if (!allowed || !currentScope.getAsBoolean() || dialog != null) return;
		current = null;
		pending = null;
		userEdited = false;
		draftInitialized = false;
		populating = false;
		writing = false;
		loading = false;
		ScrollView scroll = new ScrollView(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(colors.dp(18), colors.dp(4), colors.dp(18), colors.dp(14));
		layout.setFocusableInTouchMode(true);
		scroll.addView(layout);
		effective = colors.text("", 14, colors.accent, true);
		layout.addView(effective);
		LinearLayout draftArea = new LinearLayout(activity);
		draftArea.setOrientation(LinearLayout.VERTICAL);
		layout.addView(draftArea);
		accepting = new CheckBox(activity);
		accepting.setTag("club.network.roulette.active");
		accepting.setText("Aceptar apuestas");
		accepting.setTextColor(colors.ink);
		accepting.setOnCheckedChangeListener((button, checked) -> draftChanged());
		layout.addView(accepting);
		maxBet = field(layout, "Máximo de apuesta por giro", "maxBet");
		dailyLoss = field(layout, "Límite de pérdida diaria de la banca", "dailyLoss");
		feedback = colors.text("", 13, colors.warn, true);
		feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		layout.addView(feedback);
		refresh = colors.button("Actualizar", null, false, false);
		refresh.setOnClickListener(view -> read(false));
		layout.addView(refresh);
		heading(layout, "Historial de Ruleta");
		LinearLayout history = new LinearLayout(activity);
		history.setTag("club.network.roulette.history");
		historyNet = historyMetric(history, "history.net", 1.15f, 0);
		historySpins = historyMetric(history, "history.spins", 1f, 8);
		layout.addView(history);
		// Both buttons get null listeners and the positive handler is set later, so pressing
		// Guardar runs write instead of the stock handler, which would dismiss the dialog.
		AlertDialog created = new AlertDialog.Builder(activity, colors.alertTheme())
				.setTitle("Ruleta")
				.setView(scroll)
				.setNegativeButton("Cerrar", null)
				.setPositiveButton("Guardar", null)
				.create();
		dialog = created;
		// The funding view checks visibility against this exact dialog instance and re-reads the
		// settings through read(false).
		ClubNetworkRouletteFunding ownedFunding = new ClubNetworkRouletteFunding(activity,
				colors, api, actor, () -> showing(created), () -> read(false),
				this::showFeedback);
		funding = ownedFunding;
		draftArea.addView(ownedFunding.view());
		// The dialog field is cleared only if it still points at this instance, so a late
		// dismissal cannot clear a newer dialog.
		created.setOnDismissListener(d -> {
			ownedFunding.close();
			if (dialog == created) dialog = null;
		});
		NativeActionSheet.showImmersive(created);
		colors.skinAlert(created);
		created.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		save = created.getButton(AlertDialog.BUTTON_POSITIVE);
		save.setTag("club.network.roulette.save");
		save.setOnClickListener(view -> write());
		// The layout takes focus so that no amount field starts focused; the keyboard also starts
		// hidden.
		layout.requestFocus();
		read(false);
	}

	private void heading(LinearLayout layout, String text) {
		TextView label = colors.text(text, 15, colors.ink, true);
		label.setPadding(0, colors.dp(14), 0, colors.dp(4));
		layout.addView(label);
	}

	/**
	 * Adds a zero-width weighted column whose single-line text shrinks between 11 and 14 sp to
	 * fit.
	 */
	private TextView historyMetric(LinearLayout row, String key, float weight, int start) {
		TextView value = colors.text("", 14, colors.ink, true);
		value.setTag("club.network.roulette." + key);
		value.setSingleLine(true);
		value.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, TypedValue.COMPLEX_UNIT_SP);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, weight);
		params.setMarginStart(colors.dp(start));
		row.addView(value, params);
		return value;
	}

	/**
	 * Links the label to the input for accessibility and binds the input to the chip unit; every
	 * text change goes through draftChanged.
	 */
	private EditText field(LinearLayout layout, String text, String tag) {
		TextView label = colors.text(text, 13, colors.ink, false);
		label.setPadding(0, colors.dp(6), 0, 0);
		layout.addView(label);
		EditText input = new EditText(activity);
		input.setId(View.generateViewId());
		label.setLabelFor(input.getId());
		input.setTag("club.network.roulette." + tag);
		input.setHintTextColor(colors.muted);
		input.setSingleLine(true);
		input.setTextColor(colors.ink);
		ChipInput.bind(input);
		input.setHint(ChipInput.unit(input));
		input.setMinimumHeight(colors.dp(48));
		layout.addView(input);
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence text, int start, int before, int count) {
				draftChanged();
			}
			@Override public void afterTextChanged(Editable editable) {}
		});
		return input;
	}

	private void draftChanged() {
		// Changes after dismissal or during setInputs are ignored, so only real typing sets
		// userEdited.
		if (dialog == null || populating) return;
		userEdited = true;
		paint();
	}

	void close() {
		AlertDialog current = dialog;
		if (current != null) current.dismiss();
	}

	/**
	 * Callbacks use this check to drop responses that arrive after the dialog closed, was
	 * replaced, or lost permission or scope.
	 */
	private boolean showing(AlertDialog target) {
		return target != null && target == dialog && allowed && currentScope.getAsBoolean();
	}

	/**
	 * keepDraft is true only after a stale write, and it forces the "limits changed" warning.
	 */
	private void read(boolean keepDraft) {
		AlertDialog target = dialog;
		if (!showing(target) || loading || writing) return;
		// If the pending intent cannot be checked, the network fetch is skipped and the dialog
		// stays non-editable.
		if (!readPending()) {
			paint();
			return;
		}
		loading = true;
		showFeedback("Cargando Ruleta…");
		paint();
		api.clubNetworkRouletteSettings(actor, (body, error) -> {
			if (!showing(target)) return;
			loading = false;
			if (denied(error)) {
				close();
				return;
			}
			Settings before = current;
			boolean bound = error == null && bind(body);
			if (bound) {
				// Pending values take priority; server values replace the inputs only when the
				// inputs were never filled or hold no user edits.
				if (pending != null) setInputs(settings(pending, "expectedVersion"));
				else if (!draftInitialized || !userEdited) setInputs(current);
				// For example, a user editing version 5 who refreshes into version 6 keeps the
				// draft and sees the warning.
				boolean hadChanged = userEdited && before != null && before.version != current.version;
				showFeedback(keepDraft || hadChanged ? "Los límites cambiaron. Revisa los valores vigentes y vuelve a guardar."
						: pending != null ? "Hay un cambio pendiente de confirmar." : "");
			} else {
				// After a stale write whose re-read fails, current is cleared so the old version
				// cannot be resubmitted.
				if (keepDraft) current = null;
				showFeedback(error != null && error.status == 404
						? "Ruleta todavía no está disponible en este servidor."
						: "No se pudo consultar Ruleta. Vuelve a intentar.");
			}
			paint();
		});
	}

	/**
	 * Returns true when there is no pending intent or when it is valid; a thrown exception or an
	 * invalid intent clears both current and pending.
	 */
	private boolean readPending() {
		try {
			pending = api.pendingRouletteSettings(actor);
			if (pending == null || validIntent(pending)) return true;
		} catch (Exception ignored) {
		}
		current = null;
		pending = null;
		showFeedback("No se pudo comprobar el cambio pendiente.");
		return false;
	}

	/**
	 * With a pending intent, the same request, including its requestId, is sent again; otherwise a
	 * request is built from the draft, with expectedVersion set to the version the user was
	 * editing.
	 */
	private void write() {
		AlertDialog target = dialog;
		if (!showing(target) || loading || writing) return;
		JSONObject request = pending;
		if (request == null) {
			// Typed amounts were converted with the rate bound to the inputs; if that rate is no
			// longer current, the values may not mean what the user saw.
			if (!rateCurrent()) {
				showFeedback("Cambió la moneda o su tasa. Vuelve a abrir Ruleta para revisar los importes.");
				return;
			}
			Settings draft = draft();
			// Nothing is sent when the draft is invalid or equals the server values.
			if (current == null || draft == null || draft.sameValues(current)) return;
			try {
				request = new JSONObject()
						.put("active", draft.active)
						.put("maxBetPerSpin", draft.maxBet)
						.put("dailyLossLimit", draft.dailyLoss)
						.put("expectedVersion", current.version)
						.put("requestId", UUID.randomUUID().toString())
						.put("denominationVersion", 2);
			} catch (JSONException ignored) {
				showFeedback("No se pudo preparar el cambio.");
				return;
			}
		}
		writing = true;
		showFeedback("Guardando Ruleta…");
		paint();
		JSONObject writeRequest = request;
		api.saveRouletteSettings(actor, writeRequest, (body, error) -> {
			if (!showing(target)) return;
			writing = false;
			if (denied(error)) {
				close();
				return;
			}
			// The pending state is re-checked after every response, so the messages below reflect
			// whether the api still holds this intent.
			if (!readPending()) {
				paint();
				return;
			}
			if (stale(error)) {
				// Marking the inputs as edited makes read(true) keep the user's draft while
				// fetching the newer version.
				userEdited = true;
				read(true);
				return;
			}
			if (error == null && bind(body)) {
				setInputs(current);
				showFeedback("Cambios guardados.");
			} else {
				showFeedback(pending != null
						? "El cambio sigue pendiente. Confírmalo para recuperar el recibo."
						: error == null
						? "Se guardó el cambio. Vuelve a consultar para ver el estado."
						: "No se pudo guardar. Revisa los valores y vuelve a intentarlo.");
			}
			paint();
		});
	}

	/**
	 * Replaces current only when the body is an official version-2 projection, the local rate is
	 * also version 2, and both the settings and the history summary parse; a failure leaves the
	 * previous state untouched.
	 */
	private boolean bind(JSONObject body) {
		if (!officialProjection(body) || ChipDisplay.currentRate().moneyVersion != 2) return false;
		Settings settings = settings(body.optJSONObject("settings"), "version");
		JSONObject throughput = body.optJSONObject("historySummary");
		if (settings == null || throughput == null) return false;
		// Net may be negative down to -MAX_SAFE_INTEGER, while spins must be zero or more.
		Long throughputNet = integer(throughput.opt("netUnits"), -MAX_SAFE_INTEGER);
		Long throughputSpins = integer(throughput.opt("spins"), 0L);
		if (throughputNet == null || throughputSpins == null) return false;
		current = settings;
		String state = settings.active ? "Activa" : "Pausada";
		// maxBet is null only for the paused, unconfigured form accepted by settings.
		effective.setText(settings.maxBet == null ? state + " · Límites sin configurar"
				: state + " · Máximo " + ChipDisplay.amount(settings.maxBet) + " · Pérdida diaria "
						+ ChipDisplay.amount(settings.dailyLoss));
		bindHistory(throughputNet, throughputSpins);
		funding.bind(body);
		return true;
	}

	private void bindHistory(long net, long spins) {
		// The arrow, label and colour follow the sign of net; the spoken description uses the
		// absolute value, because the label already says gain or loss.
		String marker = net > 0 ? "↑ " : net < 0 ? "↓ " : "• ";
		String netLabel = net > 0 ? "Ganancia histórica de la banca"
				: net < 0 ? "Pérdida histórica de la banca" : "Resultado histórico de la banca";
		historyNet.setText(marker + ChipDisplay.signedAmount(net));
		historyNet.setTextColor(net > 0
				? colors.dark ? 0xFF3BEA75 : 0xFF14723F
				: net < 0 ? colors.dark ? 0xFFFF9F9C : 0xFFA62D37 : colors.ink);
		historyNet.setContentDescription(netLabel + ", " + ChipDisplay.amount(Math.abs(net)));
		// For example, 1 gives "1 tirada" and 1500 gives "1.500 tiradas".
		String spinText = numbers.format(spins) + (spins == 1 ? " tirada" : " tiradas");
		historySpins.setText("◉ " + spinText);
		historySpins.setContentDescription("Total del historial, " + spinText);
	}

	/**
	 * A null value leaves the inputs as they are; a fill resets userEdited, so the inputs count as
	 * matching the server again.
	 */
	private void setInputs(Settings value) {
		if (value == null) return;
		populating = true;
		accepting.setChecked(value.active);
		setAmount(maxBet, value.maxBet);
		setAmount(dailyLoss, value.dailyLoss);
		populating = false;
		draftInitialized = true;
		userEdited = false;
	}

	private void setAmount(EditText input, Long value) {
		ChipDisplay.Rate rate = ChipDisplay.currentRate();
		// Rebinds the input when the display rate has changed, so the amount is shown in the
		// current unit.
		if (!rate.equals(ChipInput.rate(input))) {
			ChipInput.bind(input, rate);
			input.setHint(ChipInput.unit(input));
		}
		if (value == null) input.setText("");
		else ChipInput.set(input, value);
	}

	private boolean rateCurrent() {
		ChipDisplay.Rate rate = ChipDisplay.currentRate();
		return rate.moneyVersion == 2 && rate.equals(ChipInput.rate(maxBet))
				&& rate.equals(ChipInput.rate(dailyLoss));
	}

	/**
	 * Returns null when either amount reads as zero or less, exceeds the safe cap, or when nothing
	 * is loaded yet; the version is taken from current.
	 */
	private Settings draft() {
		long maxUnits = ChipInput.read(maxBet, 0L);
		long dailyUnits = ChipInput.read(dailyLoss, 0L);
		if (maxUnits <= 0 || maxUnits > MAX_SAFE_INTEGER
				|| dailyUnits <= 0 || dailyUnits > MAX_SAFE_INTEGER || current == null) {
			return null;
		}
		return new Settings(accepting.isChecked(), maxUnits, dailyUnits, current.version);
	}

	private void showFeedback(String text) {
		feedback.setText(text);
		feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void paint() {
		boolean busy = loading || writing;
		// Editing requires being idle, having loaded settings, and having no pending intent.
		boolean editable = !busy && current != null && pending == null;
		accepting.setEnabled(editable);
		maxBet.setEnabled(editable);
		dailyLoss.setEnabled(editable);
		Settings draft = draft();
		// Save is enabled to confirm a pending intent, or when a valid draft differs from the
		// server values.
		save.setEnabled(!busy && (pending != null
				|| (draft != null && !draft.sameValues(current))));
		save.setText(pending == null ? "Guardar" : "Confirmar cambio");
		refresh.setEnabled(!busy);
		funding.controlsEnabled(!busy && current != null);
	}

	static boolean officialProjection(JSONObject body) {
		// The economy must be "official" and denominationVersion must equal exactly 2.
		if (body == null || !"official".equals(body.opt("economy"))
				|| !Long.valueOf(2L)
				.equals(integer(body.opt("denominationVersion"), 0L))) return false;
		return true;
	}

	/**
	 * Accepts only a Number within [minimum, MAX_SAFE_INTEGER] whose double value equals its long
	 * value, so 2.5 is rejected because longValue gives 2; strings return null.
	 */
	static Long integer(Object raw, long minimum) {
		if (!(raw instanceof Number)) return null;
		Number number = (Number) raw;
		long value = number.longValue();
		if (value < minimum || value > MAX_SAFE_INTEGER || number.doubleValue() != value) return null;
		return value;
	}

	/**
	 * Limits must be at least 1 and the version at least 0; both limits present gives full
	 * settings, both explicitly null with active false gives unset limits, and any other mix, such
	 * as active true with null limits, gives null.
	 */
	private static Settings settings(JSONObject data, String versionKey) {
		Object rawActive = data == null ? null : data.opt("active");
		if (!(rawActive instanceof Boolean)) return null;
		Long max = integer(data.opt("maxBetPerSpin"), 1);
		Long daily = integer(data.opt("dailyLossLimit"), 1);
		Long version = integer(data.opt(versionKey), 0);
		if (version == null) return null;
		if (max != null && daily != null) return new Settings((Boolean) rawActive, max, daily, version);
		if (Boolean.FALSE.equals(rawActive) && data.has("maxBetPerSpin")
				&& data.has("dailyLossLimit") && data.isNull("maxBetPerSpin")
				&& data.isNull("dailyLossLimit")) {
			return new Settings(false, null, null, version);
		}
		return null;
	}

	/**
	 * The requestId must pass the uuid check, the denomination version must be 2, and the values
	 * must parse with expectedVersion as the version key.
	 */
	static boolean validIntent(JSONObject intent) {
		return intent != null && ClubProfilePolicy.uuid(intent.optString("requestId"))
				&& Long.valueOf(2L)
				.equals(integer(intent.opt("denominationVersion"), 0L))
				&& settings(intent, "expectedVersion") != null;
	}

	/**
	 * The receipt must carry the intent's values and requestId at exactly expectedVersion + 1, and
	 * the current settings must be at that version or later; for example, expected version 5
	 * accepts receipt version 6 with current version 6 or 7.
	 */
	static boolean receiptMatches(JSONObject body, JSONObject intent) {
		if (!officialProjection(body) || !validIntent(intent)) return false;
		JSONObject receipt = body.optJSONObject("receipt");
		Settings receiptSettings = settings(receipt, "version");
		Settings current = settings(body.optJSONObject("settings"), "version");
		Settings expected = settings(intent, "expectedVersion");
		return receiptSettings != null && current != null
				&& expected.sameValues(receiptSettings)
				&& Objects.equals(intent.opt("requestId"), receipt.opt("requestId"))
				&& receiptSettings.version == expected.version + 1
				&& current.version >= receiptSettings.version;
	}

	/**
	 * Only a 409 carrying this code counts as a version conflict.
	 */
	static boolean stale(NativeApi.ApiError error) {
		return error != null && error.status == 409 && error.data != null
				&& "ROULETTE_SETTINGS_STALE".equals(error.data.optString("code"));
	}

	/**
	 * Stale conflicts, invalid settings (400) and reused request ids (409) are the codes treated
	 * as final answers for an intent.
	 */
	static boolean definitiveRejection(NativeApi.ApiError error) {
		if (error == null || error.data == null) return false;
		String code = error.data.optString("code");
		return stale(error)
				|| (error.status == 400 && "ROULETTE_SETTINGS_INVALID".equals(code))
				|| (error.status == 409 && "ROULETTE_REQUEST_REUSED".equals(code));
	}

	/**
	 * A 401 or 403 response makes the read and write callbacks close the dialog.
	 */
	private static boolean denied(NativeApi.ApiError error) {
		return error != null && (error.status == 401 || error.status == 403);
	}

	/**
	 * Immutable snapshot of the limits; both limits are null together only for paused settings
	 * without configured limits.
	 */
	private static final class Settings {
		final boolean active;
		final Long maxBet;
		final Long dailyLoss;
		final long version;

		Settings(boolean active, Long maxBet, Long dailyLoss, long version) {
			this.active = active;
			this.maxBet = maxBet;
			this.dailyLoss = dailyLoss;
			this.version = version;
		}

		/**
		 * The version is ignored, so a draft compares only the user-visible values.
		 */
		boolean sameValues(Settings other) {
			return other != null && active == other.active
					&& Objects.equals(maxBet, other.maxBet)
					&& Objects.equals(dailyLoss, other.dailyLoss);
		}
	}
}
