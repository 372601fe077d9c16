/*
 * Classifies seat and table-location requests and server 409 location rejections, then drives a
 * seat request through at most two location-driven retries. sendDetailed loops over an Attempt;
 * admissionRejection, refresh and recoverable decide whether a rejection can be answered by
 * obtaining a new own fix through the recovery callback. Capability, Clock and Lease parse server
 * replies strictly and throw IllegalArgumentException on malformed values; Lease uses Clock to
 * bound how long its token may be sent. FixCollection picks the best offered reading and times the
 * refine window. friendly and normalLocationMessage swap server error text for Spanish user
 * messages.
 */
package com.pelrera.app;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TableLocationPolicy {
    /**
     * Which party needs a new fix, parsed from the server's "locationRefresh" value by refresh();
     * only SELF and BOTH let sendDetailed retry.
     */
    enum Refresh { SELF, PEER, BOTH, SEPARATE }

    static final String ROUTE = "/api/table-location";
    static final String OVERRIDE_HEADER = "X-Trio-Table-Location-Override";
    static final String PRECISION_RETRY_HEADER = "X-Trio-Table-Location-Precision-Retry";
    /**
     * Default maximum fix age, used by validFix and Capability.maxAgeFor; also the exact value a
     * capability reply must give as maxFixAgeMs.
     */
    static final long MAX_AGE_MS = 30_000L;
    /**
     * Upper bound applied to admissionFixMaxAgeMs in reported-point mode.
     */
    static final long MAX_ADMISSION_AGE_MS = 90_000L;
    static final long REFRESH_MS = 60_000L;
    /**
     * Exact leaseTtlMs a capability must report, and the cap on Lease.usableMs.
     */
    static final long LEASE_MS = 120_000L;
    static final long ADMISSION_FRESH_WAIT_MS = 2_000L;
    /**
     * interactionDelay returns this 8 s for routes that are not location seat requests.
     */
    static final long COLLECTION_BUDGET_MS = 8_000L;
    static final long ADMISSION_COLLECTION_BUDGET_MS = 12_000L;
    static final long LOCATION_BUDGET_MS = 18_000L;
    static final long TRANSPORT_LOCATION_BUDGET_MS = 22_000L;
    static final long QUEUE_INTERACTION_MS = 120_000L;
    static final long DIRECT_LOCATION_INTERACTION_MS = 65_000L;
    /**
     * Diagnostic outcome that sendDetailed puts on errors caused by a failed local fix during a
     * stale or required retry; normalLocationMessage returns such errors unchanged so the local
     * reason is shown.
     */
    private static final String ADMISSION_LOCAL_DIAGNOSTIC =
            "table-location-local-admission";

    /**
     * Broader than locationSeatRoute: it also matches the chess and baccarat routes, which never
     * take part in location checks here.
     */
    static boolean seatRoute(String route) {
        return route != null && route.matches("/api/(?:game/(?:reserve|seat)|chess/(?:join|search)|domino/join|baccarat/join)");
    }
    /**
     * Recognizes only errors shaped like MissingFix.error(): status 0, the unavailable diagnostic
     * and the local-unavailable code; sendDetailed uses it to tell a missing local fix from other
     * recovery failures.
     */
    static boolean unavailable(NativeApi.ApiError error) {
        return error != null && error.status == 0
                && "table-location-unavailable".equals(error.diagnosticOutcome)
                && error.data != null
                && "TABLE_LOCATION_LOCAL_UNAVAILABLE".equals(
                        error.data.opt("code"));
    }
    /**
     * Reasons a local fix could not be supplied, each carrying the Spanish text the user sees.
     */
    enum MissingFix {
        PERMISSION("Android necesita el permiso de ubicación para comprobar la separación."),
        PROVIDER("La ubicación de Android está apagada o no está disponible."),
        NO_FIX("El teléfono no entregó una ubicación reciente."),
        PRECISION("La lectura de ubicación llegó con poca precisión."),
        CONNECTION("No se pudo confirmar la ubicación con el servidor."),
        CONTEXT("Vuelve a abrir la mesa para revisar el mismo intento de asiento.");
        final String message;
        MissingFix(String message) { this.message = message; }
        /**
         * Builds a status-0 error marked non-definitive that unavailable() accepts, so callers of
         * Recovery can throw it to report the reason.
         */
        NativeApi.ApiError error() {
            JSONObject data = new JSONObject();
            try {
                data.put("code", "TABLE_LOCATION_LOCAL_UNAVAILABLE")
                        .put("definitive", false);
            } catch (org.json.JSONException exception) {
                // put only declares JSONException; with constant keys and values it is wrapped
                // unchecked so error() needs no throws clause.
                throw new IllegalStateException(exception);
            }
            return new NativeApi.ApiError(
                    0, message, data, "table-location-unavailable");
        }
    }
    /**
     * Only PERMISSION and PROVIDER get the tap-the-icon action; for PROVIDER the result is its
     * message, then " Toca el icono…", then " Puedes seguir jugando.", while NO_FIX gets just its
     * message and the closing sentence.
     */
    static String seatHint(MissingFix reason) {
        String action = reason == MissingFix.PERMISSION || reason == MissingFix.PROVIDER
                ? " Toca el icono de ubicación para revisarlo." : "";
        return reason.message + action + " Puedes seguir jugando.";
    }

    static boolean activeProximityGame(String game) {
        return "cards".equals(game) || "domino".equals(game);
    }

    /**
     * Self holds a player seat: in domino the table reports yourSeat 0 or more, in cards the mode
     * is "player"; either way players[] must list self (userId, else id), in cards at seat 0..5.
     */
    static boolean ownsSeat(String game, JSONObject table, String self) {
        // Requires non-null table and self; self.equals below would throw on a null self.
        boolean domino = "domino".equals(game);
        if (domino ? table.optInt("yourSeat", -1) < 0 : !"player".equals(table.optString("mode"))) return false;
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            // optString("userId", …) falls back to the id value when userId is absent, so entries
            // with only an id still match.
            if (player == null || !self.equals(player.optString("userId", player.optString("id")))) continue;
            int seat = player.optInt("seat", -1);
            // Domino accepts any seat value, even a missing one, because yourSeat was already
            // checked; cards require seat 0 to 5.
            if (domino || seat >= 0 && seat <= 5) return true;
        }
        return false;
    }

    /**
     * Location checks cover only the cards reserve and seat routes, domino join and the
     * table-seating queue.
     */
    static boolean locationSeatRoute(String route) {
        return "/api/table-seating".equals(route)
                || route != null && route.matches(
                "/api/(?:game/(?:reserve|seat)|domino/join)");
    }
    // Table-seating requests count only for Cards and Domino.
    static boolean locationSeatRequest(String route, JSONObject body) {
        return body != null && locationSeatRoute(route) && (
                !"/api/table-seating".equals(route)
                        || activeProximityGame(body.optString("game")));
    }
    /**
     * Same as locationSeatRequest but without the queue route, leaving only direct seat calls.
     */
    static boolean directLocationSeatRequest(String route, JSONObject body) {
        return locationSeatRequest(route, body)
                && !"/api/table-seating".equals(route);
    }
    /**
     * Returns "" for any non-location request. The queue route takes the body's game, which
     * locationSeatRequest has already limited to cards or domino; domino join maps to domino and
     * the two card routes to cards.
     */
    static String requestGame(String route, JSONObject body) {
        if (!locationSeatRequest(route, body)) return "";
        if ("/api/table-seating".equals(route)) return body.optString("game");
        return "/api/domino/join".equals(route) ? "domino" : "cards";
    }
    static long interactionDelay(String route, JSONObject body) {
        // Checked before locationSeatRequest, so the queue route gets 120 s even when its body
        // names another game or is null.
        if ("/api/table-seating".equals(route)) return QUEUE_INTERACTION_MS;
        return locationSeatRequest(route, body)
                ? DIRECT_LOCATION_INTERACTION_MS : COLLECTION_BUDGET_MS;
    }
    static boolean preservesCardEntryId(String route) {
        return "/api/game/reserve".equals(route) || "/api/game/seat".equals(route);
    }

    /**
     * True only for a 409 on a location seat request whose data echoes the body's requestId, which
     * must pass ClubProfilePolicy.uuid, and carries one of the five listed codes. Null error, null
     * data or any other status gives false. Body is non-null here because locationSeatRequest
     * checks it.
     */
    static boolean admissionRejection(String route, JSONObject body, NativeApi.ApiError error) {
        JSONObject data = locationSeatRequest(route, body) && error != null
                && error.status == 409 ? error.data : null;
        return data != null
                && ClubProfilePolicy.uuid(body.optString("requestId"))
                && body.optString("requestId").equals(data.opt("requestId"))
                && data.optString("code").matches(
                        "TABLE_LOCATION_REQUIRED|TABLE_LOCATION_STALE|TABLE_LOCATION_LOW_PRECISION|TABLE_LOCATION_PEER_UNAVAILABLE|TABLE_LOCATION_NEARBY");
    }

    static Refresh refresh(String route, JSONObject body, NativeApi.ApiError error) {
        // definitive must be exactly Boolean.FALSE; a missing or true value yields null, and so
        // does a null error.
        if (!admissionRejection(route, body, error) || !Boolean.FALSE.equals(error.data.opt("definitive"))) return null;
        String refresh = error.data.optString("locationRefresh");
        String code = error.data.optString("code");
        // REQUIRED and STALE accept only "self"; any other locationRefresh value gives null.
        if ("TABLE_LOCATION_REQUIRED".equals(code)
                || "TABLE_LOCATION_STALE".equals(code)) {
            return "self".equals(refresh) ? Refresh.SELF : null;
        }
        if ("TABLE_LOCATION_PEER_UNAVAILABLE".equals(code)) {
            return "peer".equals(refresh) ? Refresh.PEER : null;
        }
        if ("TABLE_LOCATION_LOW_PRECISION".equals(code)) {
            // optString returns "" for a missing key, so the switch never sees null and "" falls
            // to default.
            switch (refresh) {
                case "self": return Refresh.SELF;
                case "peer": return Refresh.PEER;
                case "both": return Refresh.BOTH;
                case "separate": return Refresh.SEPARATE;
                default: return null;
            }
        }
        // TABLE_LOCATION_NEARBY always reaches here and has no refresh action.
        return null;
    }

    /**
     * Accepts only the cards seat and domino join routes. The body is re-parsed from its string
     * form so the caller's object is left unchanged; an empty advertised value removes
     * voiceAdmission, any other replaces it. advertised must be non-null.
     */
    static JSONObject renewedVoice(String route, JSONObject body, String advertised)
            throws JSONException {
        if (!"/api/game/seat".equals(route) && !"/api/domino/join".equals(route)) {
            throw new IllegalArgumentException("Invalid voice renewal");
        }
        JSONObject next = new JSONObject(body.toString());
        if (advertised.isEmpty()) next.remove("voiceAdmission");
        else next.put("voiceAdmission", advertised);
        return next;
    }

    /**
     * self tells the callback whether the retry follows a STALE rejection or a low-precision one.
     */
    interface Recovery { void obtain(boolean self) throws Exception; }
    interface Attempt { JSONObject send() throws Exception; }

    /**
     * Like Recovery, plus a flag set only for the low-precision retry.
     */
    interface DetailedRecovery {
        void obtain(boolean self, boolean precisionRetry) throws Exception;
    }

    static JSONObject send(
            String route, JSONObject body, Attempt attempt, Recovery recovery
    ) throws Exception {
        // Drops the precision flag so plain Recovery callers keep one argument.
        return sendDetailed(route, body, attempt,
                (self, precision) -> recovery.obtain(self));
    }

    static JSONObject sendDetailed(
            String route, JSONObject body, Attempt attempt, DetailedRecovery recovery
    ) throws Exception {
        boolean staleRetried = false;
        boolean precisionRetried = false;
        // Each pass sends once; on a recoverable rejection the recovery callback runs and the loop
        // sends again.
        while (true) try {
            return attempt.send();
        } catch (NativeApi.ApiError error) {
            // Non-recoverable ApiErrors leave with friendly text; exceptions of other types from
            // attempt.send() propagate unchanged.
            if (!recoverable(route, body, error)) throw friendly(error);
            boolean lowPrecision = "TABLE_LOCATION_LOW_PRECISION"
                    .equals(error.data.optString("code"));
            // Separate flags give one retry for low precision and one for REQUIRED or STALE, so at
            // most three sends: e.g. STALE, recover, LOW_PRECISION, recover, third send; any
            // further recoverable rejection is thrown.
            if (lowPrecision ? precisionRetried : staleRetried) {
                throw friendly(error);
            }
            if (lowPrecision) precisionRetried = true;
            else staleRetried = true;
            try {
                // Low precision always asks for the own fix, since recoverable admits it only for
                // SELF or BOTH; otherwise self is true for STALE and false for REQUIRED.
                recovery.obtain(lowPrecision
                                ? true
                                : "TABLE_LOCATION_STALE".equals(
                                error.data.opt("code")),
                        lowPrecision);
            } catch (NativeApi.ApiError localFailure) {
                // A REQUIRED or STALE rejection without locationRefresh has refresh null, so its
                // recovery failure is rethrown as is, as is any failure that is not a
                // local-unavailable error.
                if (refresh(route, body, error) == null || !unavailable(localFailure)) {
                    throw localFailure;
                }
                // Low precision joins the server's friendly text with the local reason; the other
                // codes show only the local reason.
                String message = lowPrecision
                        ? friendly(error).getMessage() + " "
                        + localFailure.getMessage()
                        : localFailure.getMessage();
                // Keeps the server status and data so callers still see the 409 and its code; the
                // local diagnostic makes normalLocationMessage leave this message alone.
                throw new NativeApi.ApiError(
                        error.status,
                        message,
                        error.data,
                        lowPrecision
                                ? error.diagnosticOutcome
                                : ADMISSION_LOCAL_DIAGNOSTIC);
            }
        }
    }
    static boolean recoverable(
            String route, JSONObject body, NativeApi.ApiError error
    ) {
        if (!admissionRejection(route, body, error)
                || !Boolean.FALSE.equals(error.data.opt("definitive"))) return false;
        Refresh refresh = refresh(route, body, error);
        // PEER and SEPARATE return false: no own-fix retry is attempted for them.
        if (refresh != null) return refresh == Refresh.SELF || refresh == Refresh.BOTH;
        String code = error.data.optString("code");
        // REQUIRED or STALE with no locationRefresh key still counts; e.g. STALE with
        // locationRefresh "peer" gets null from refresh, has the key, and so is not recoverable.
        return !error.data.has("locationRefresh")
                && ("TABLE_LOCATION_REQUIRED".equals(code)
                || "TABLE_LOCATION_STALE".equals(code));
    }

    /**
     * Unlike admissionRejection it ignores the route and needs definitive true; NEARBY may come as
     * code or as reason.
     */
    static boolean definitiveNearby(JSONObject body, NativeApi.ApiError error) {
        JSONObject data = error == null ? null : error.data;
        return body != null && ClubProfilePolicy.uuid(body.optString("requestId"))
                && error != null && error.status == 409 && data != null
                && Boolean.TRUE.equals(data.opt("definitive"))
                && body.optString("requestId").equals(data.optString("requestId"))
                && ("TABLE_LOCATION_NEARBY".equals(data.optString("code"))
                || "TABLE_LOCATION_NEARBY".equals(data.optString("reason")));
    }
    static String overrideRoom(
            String route, JSONObject body, NativeApi.ApiError error
    ) {
        // Only the cards seat and domino join routes qualify, not reserve.
        if (route == null || !route.matches("/api/(?:game/seat|domino/join)")
                || !definitiveNearby(body, error)) return "";
        String room = body.optString("roomId");
        // "" means no override room; a roomId that fails the uuid check also gives "".
        return ClubProfilePolicy.uuid(room) ? room : "";
    }

    static boolean mayOfferOverride(JSONObject zone) {
        // The override is offered only for a valid capability that does not
        // require admission proof.
        if (zone == null || !Boolean.TRUE.equals(zone.opt("canOverrideNearby"))) {
            return false;
        }
        try {
            TableLocationPolicy.Capability contract =
                    TableLocationPolicy.Capability.read(zone);
            return contract.enabled && !contract.admissionRequiresProof;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Prefix match on code or reason, so any TABLE_LOCATION_ code, including the local-unavailable
     * one, counts.
     */
    static boolean seatFailure(NativeApi.ApiError error) {
        return error != null && error.data != null
                && (error.data.optString("code").startsWith("TABLE_LOCATION_")
                || error.data.optString("reason").startsWith("TABLE_LOCATION_"));
    }

    static NativeApi.ApiError friendly(NativeApi.ApiError error) {
        // A non-blank server message is kept as is; only blank or missing messages get replacement
        // text.
        if (error == null || error.getMessage() != null && !error.getMessage().trim().isEmpty()) return error;
        String code = error.data == null ? "" : error.data.optString("code");
        // A NEARBY reason takes priority over whatever code is present.
        if (error.data != null && "TABLE_LOCATION_NEARBY".equals(error.data.optString("reason"))) {
            code = "TABLE_LOCATION_NEARBY";
        }
        String message;
        switch (code) {
            case "TABLE_LOCATION_LOW_PRECISION": message = "No se pudieron confirmar los 10 metros. Hace falta una lectura más precisa en la mesa."; break;
            case "TABLE_LOCATION_LOW_ACCURACY": message = "La lectura tiene demasiado margen para comprobar la separación. Espera una lectura mejor y vuelve a intentar."; break;
            case "TABLE_LOCATION_NEARBY": {
                String supplied = error.getMessage();
                message = supplied != null && !supplied.trim().isEmpty()
                        ? supplied
                        : "No se pudo confirmar la separación mínima de esta mesa. Mejora la precisión de la ubicación y vuelve a intentarlo.";
            } break;
            case "TABLE_LOCATION_PEER_UNAVAILABLE": message = "Otro jugador de la mesa todavía no tiene una ubicación reciente. Espera a que la actualice y vuelve a intentar."; break;
            // Unknown codes, including "" when data is null, return the same error.
            default: return error;
        }
        return new NativeApi.ApiError(error.status, message, error.data);
    }

    // Rewrites precise-only wording in server location errors; local
    // admission failures keep their own message.
    static NativeApi.ApiError normalLocationMessage(
            NativeApi.ApiError error, boolean noticeEligible
    ) {
        if (error == null || error.data == null
                || ADMISSION_LOCAL_DIAGNOSTIC.equals(error.diagnosticOutcome)) {
            return error;
        }
        String code = error.data.optString("code");
        String message = error.getMessage();
        switch (code) {
            case "TABLE_LOCATION_STALE":
                message = "La lectura anterior venció. Espera una lectura reciente de ubicación y reintenta.";
                break;
            case "TABLE_LOCATION_LOW_PRECISION":
                // The two "Activa … ubicación precisa" phrases are replaced before the generic
                // "ubicación precisa"; reversing the order would leave "Activa la ubicación"
                // instead of the waiting advice.
                if (message != null) {
                    message = message
                            .replace("Activa la ubicación precisa",
                                    "Espera una lectura con un margen menor")
                            .replace("Activa tu ubicación precisa",
                                    "Espera una lectura con un margen menor")
                            .replace("ubicación precisa", "ubicación")
                            .replace("permiso preciso", "permiso de ubicación");
                }
                break;
            case "TABLE_LOCATION_LOW_ACCURACY":
                message = "El margen de la lectura es demasiado amplio. Espera una lectura con mejor margen para comprobar la separación.";
                break;
            case "TABLE_LOCATION_REQUIRED":
                // noticeEligible picks retry wording; otherwise the user is asked to grant Android
                // location.
                message = noticeEligible
                        ? "Todavía no recibimos una lectura reciente de ubicación de este teléfono. Toca Reintentar para buscarla de nuevo."
                        : "Permite la ubicación de Android para comprobar la separación antes de sentarte.";
                break;
            default:
                return error;
        }
        // Returns the same instance when nothing changed, e.g. a LOW_PRECISION message containing
        // none of the replaced phrases.
        if (Objects.equals(message, error.getMessage())) return error;
        return new NativeApi.ApiError(
                error.status, message, error.data, error.diagnosticOutcome);
    }

    /**
     * Allows one proof retry only, for a non-definitive 409 STALE; any retried call returns false.
     */
    static boolean retryProof(NativeApi.ApiError error, boolean retried) {
        return !retried && error != null && error.status == 409 && error.data != null
                && Boolean.FALSE.equals(error.data.opt("definitive"))
                && "TABLE_LOCATION_STALE".equals(error.data.optString("code"));
    }

    static boolean validFix(double latitude, double longitude, double accuracy, long time, long now) {
        // Defaults to a 10 m accuracy limit and, through the next overload, the 30 s age limit.
        return validFix(latitude, longitude, accuracy, time, now, 10d);
    }

    static boolean validFix(double latitude, double longitude, double accuracy, long time, long now, double maximum) {
        return validFix(latitude, longitude, accuracy, time, now, maximum, MAX_AGE_MS);
    }

    static boolean validFix(
            double latitude, double longitude, double accuracy, long time,
            long now, double maximum, long maximumAge
    ) {
        // maximum must lie in 10..5000 m or be +infinity (the reported-point limit). Coordinates
        // must be finite and in range, accuracy in (0, maximum], and time positive, at most 1 s
        // ahead of now and no older than maximumAge; e.g. now 100000, time 69000 is 31000 ms old
        // and fails at 30000.
        return maximum >= 10d
                && (maximum <= 5_000d
                || maximum == Double.POSITIVE_INFINITY)
                && Double.isFinite(latitude) && latitude >= -90d && latitude <= 90d
                && Double.isFinite(longitude) && longitude >= -180d && longitude <= 180d
                && Double.isFinite(accuracy) && accuracy > 0d && accuracy <= maximum
                && time > 0L && time <= now + 1_000L && now - time <= maximumAge;
    }

    private static boolean integer(Object value, long expected) {
        // Compares as doubles, so 20 and 20.0 both match 20; a JSON string "20" is not a Number
        // and fails.
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                && number.doubleValue() == (double)expected;
    }

    private static boolean positiveInteger(Object value) {
        // Accepts whole values from 1 to 2^53−1; 1.5 fails because its longValue is 1.
        return value instanceof Number number && number.doubleValue() > 0
                && number.doubleValue() <= 9_007_199_254_740_991d
                && number.doubleValue() == (double)number.longValue();
    }

    static boolean betterFix(
            double accuracy, long capturedAt, double bestAccuracy, long bestCapturedAt
    ) {
        // Lower accuracy wins; on a tie the newer capture wins, e.g. 8 m at 500 beats 8 m at 400
        // but not 7 m at 400.
        return accuracy < bestAccuracy
                || accuracy == bestAccuracy && capturedAt > bestCapturedAt;
    }

    static boolean freshAdvisory(boolean enabled, boolean advisoryOnly) {
        return enabled || advisoryOnly;
    }

    /** Owns the untrusted typed reply so missing/malformed authority cannot
     * look like a valid disabled capability. */
    static final class Capability {
        final boolean enabled;
        final boolean seated;
        /**
         * 10 by default, 100 or 150 when the reply sets those fields, or raised up to 5000 by
         * normalLocationAcceptedAccuracyMeters.
         */
        final int acceptedAccuracyMeters;
        /**
         * Always 10 or 20, as read() validates.
         */
        final int effectiveMinimumDistanceMeters;
        final boolean advisoryOnly;
        final boolean admissionRequiresProof;
        final boolean reportedPoint;
        /**
         * 30 s unless reported-point mode raised it, never above 90 s.
         */
        final long admissionFixMaxAgeMs;
        Capability(boolean enabled, boolean seated) {
            // Fixed defaults: 10 m accuracy, 20 m distance, no flags, 30 s retention.
            this(enabled, seated, 10, 20, false, false, false, MAX_AGE_MS);
        }
        private Capability(
                boolean enabled, boolean seated, int accuracy, int distance,
                boolean advisoryOnly, boolean admissionRequiresProof,
                boolean reportedPoint, long admissionFixMaxAgeMs
        ) {
            this.enabled = enabled;
            this.seated = seated;
            acceptedAccuracyMeters = accuracy;
            effectiveMinimumDistanceMeters = distance;
            this.advisoryOnly = advisoryOnly;
            this.admissionRequiresProof = admissionRequiresProof;
            this.reportedPoint = reportedPoint;
            this.admissionFixMaxAgeMs = admissionFixMaxAgeMs;
        }
        /**
         * Copies every parsed setting and replaces only enabled and seated.
         */
        Capability withStatus(boolean enabled, boolean seated) {
            return new Capability(
                    enabled, seated, acceptedAccuracyMeters,
                    effectiveMinimumDistanceMeters, advisoryOnly,
                    admissionRequiresProof, reportedPoint, admissionFixMaxAgeMs);
        }
        long maxAgeFor(boolean interactive, boolean proof) {
            // Extended retention applies only to an interactive proof collection; every other case
            // uses 30 s.
            return interactive && proof ? admissionFixMaxAgeMs : MAX_AGE_MS;
        }
        /** Reported-point mode places no device-side accuracy limit. */
        float deviceAccuracyLimit() {
            return reportedPoint ? Float.POSITIVE_INFINITY : acceptedAccuracyMeters;
        }
        static Capability read(JSONObject response) {
            boolean advisoryOnly = response != null && Boolean.TRUE.equals(response.opt("advisoryOnly"));
            // The refresh interval must be 60 s, or 120 s for advisory-only replies.
            if (response == null || !integer(response.opt("tableLocationVersion"), 1)
                    || !(response.opt("enabled") instanceof Boolean)
                    || !(response.opt("seated") instanceof Boolean)
                    || response.has("admissionRequiresProof")
                    && !(response.opt("admissionRequiresProof") instanceof Boolean)
                    || !integer(response.opt("minimumDistanceMeters"), 20)
                    && !integer(response.opt("minimumDistanceMeters"), 10)
                    || !integer(response.opt("maxAccuracyMeters"), 10)
                    || !integer(response.opt("maxFixAgeMs"), MAX_AGE_MS)
                    || !integer(response.opt("leaseTtlMs"), LEASE_MS)
                    || !integer(response.opt("refreshIntervalMs"), REFRESH_MS)
                    && (!advisoryOnly || !integer(response.opt("refreshIntervalMs"),
                    120_000))) throw new IllegalArgumentException("Invalid table-location capability");
            // Starts at 10 m; acceptedAccuracyMeters, when present, must be exactly 100.
            int accepted = 10;
            // Only the exact value is accepted.
            if (response.has("acceptedAccuracyMeters")) {
                if (!integer(response.opt("acceptedAccuracyMeters"), 100)) {
                    throw new IllegalArgumentException("Invalid accepted location accuracy");
                }
                accepted = 100;
            }
            // Only advisory replies may set 150, which then replaces the 100 above.
            if (advisoryOnly && response.has("advisoryAcceptedAccuracyMeters")) {
                if (!integer(response.opt("advisoryAcceptedAccuracyMeters"), 150)) {
                    throw new IllegalArgumentException("Invalid advisory location accuracy");
                }
                accepted = 150;
            }
            // May raise the accepted accuracy to a whole value up to 5000 m,
            // never lower it.
            Object noticeAccuracy = response.opt(
                    "normalLocationAcceptedAccuracyMeters");
            // Example: accepted 100 and a notice value of 250 gives 250, while 50 (below accepted)
            // or 250.5 (not whole) leaves 100.
            if (noticeAccuracy instanceof Number noticeNumber) {
                double value = noticeNumber.doubleValue();
                if (Double.isFinite(value) && value == Math.rint(value)
                        && value >= accepted && value <= 5_000) {
                    accepted = (int) value;
                }
            }
            // minimumDistanceMeters was already checked to be 10 or 20, so this default is one of
            // those.
            int effective = response.optInt("minimumDistanceMeters");
            if (response.has("effectiveMinimumDistanceMeters")) {
                if (!integer(response.opt("effectiveMinimumDistanceMeters"), 10)
                        && !integer(response.opt("effectiveMinimumDistanceMeters"), 20)) {
                    throw new IllegalArgumentException("Invalid effective location distance");
                }
                effective = response.optInt("effectiveMinimumDistanceMeters");
            }
            boolean reportedPoint = "reported-point".equals(
                    response.opt("separationDistanceMode"));
            Object retention = response.opt("admissionFixMaxAgeMs");
            long admissionRetention = MAX_AGE_MS;
            // Reported-point mode may extend retention past 30 s, capped at 90 s.
            if (reportedPoint && retention instanceof Number number
                    && Double.isFinite(number.doubleValue())
                    && number.doubleValue() == Math.rint(number.doubleValue())
                    && number.doubleValue() > MAX_AGE_MS) {
                // Example: 120000 is capped to 90000, 60000 stays 60000, and 30000 or less keeps
                // the 30 s default.
                admissionRetention = (long) Math.min(
                        number.doubleValue(), (double) MAX_ADMISSION_AGE_MS);
            }
            // enabled and seated were verified as Booleans, so optBoolean reads their real values.
            return new Capability(
                    response.optBoolean("enabled"), response.optBoolean("seated"),
                    accepted, effective, advisoryOnly,
                    Boolean.TRUE.equals(response.opt("admissionRequiresProof")),
                    reportedPoint, admissionRetention);
        }
    }

    /**
     * Pairs the server's epoch time with the local elapsed-realtime reading taken when the reply
     * arrived.
     */
    static final class Clock {
        final long serverAt;
        final long receivedAt;
        private Clock(long serverAt, long receivedAt) {
            this.serverAt = serverAt;
            this.receivedAt = receivedAt;
        }
        // Returns null when the reply carries no server time.
        static Clock read(JSONObject response, long receivedAt) {
            if (response == null || !response.has("serverNow")) return null;
            if (!positiveInteger(response.opt("serverNow")) || receivedAt < 0)
                throw new IllegalArgumentException("Invalid table-location clock");
            return new Clock(response.optLong("serverNow"), receivedAt);
        }
        long now(long elapsedRealtime) {
            // Example: serverAt 1,000,000, receivedAt 5,000 and elapsed 7,500 give 1,002,500;
            // elapsed before receipt, or a sum past 2^53−1, throws.
            if (elapsedRealtime < receivedAt
                    || elapsedRealtime - receivedAt > 9_007_199_254_740_991L - serverAt)
                throw new IllegalArgumentException("Invalid elapsed location clock");
            return serverAt + (elapsedRealtime - receivedAt);
        }
        long recordedAt(long elapsedRealtime, long ageNanos) {
            return recordedAt(elapsedRealtime, ageNanos, MAX_AGE_MS);
        }
        long recordedAt(
                long elapsedRealtime, long ageNanos,
                long maximumAgeMs
        ) {
            // Fixes older than maximumAgeMs are refused before any time is derived.
            if (ageNanos < 0 || ageNanos > maximumAgeMs * 1_000_000L)
                throw new IllegalArgumentException("Stale measured location");
            // Age is rounded up to whole ms, e.g. 1,500,000 ns becomes 2 ms, so the recorded time
            // is never later than the true capture.
            long recorded = now(elapsedRealtime) - ((ageNanos + 999_999L) / 1_000_000L);
            if (recorded <= 0L) throw new IllegalArgumentException("Invalid measured location time");
            return recorded;
        }
    }

    /**
     * Tracks one collection attempt: the best accuracy offered so far and when the first usable
     * reading arrived.
     */
    static final class FixCollection {
        /** How long collection keeps refining after the first offer while no
         * reading is within 10 m. */
        static final long REFINE_MS = 3_000L;
        private double bestAccuracy = Double.POSITIVE_INFINITY;
        private long bestCapturedAt;
        private long firstOfferAt = -1L;

        boolean offer(double accuracy, long capturedAt, long now) {
            // Readings worse than 150 m, non-positive or non-finite are ignored and do not start
            // the refine window.
            if (!Double.isFinite(accuracy) || accuracy <= 0d || accuracy > 150d
                    || capturedAt <= 0L || now < 0L) return false;
            // The first valid reading starts the window even if it is later beaten.
            if (firstOfferAt < 0L) firstOfferAt = now;
            if (!betterFix(accuracy, capturedAt, bestAccuracy, bestCapturedAt)) {
                return false;
            }
            bestAccuracy = accuracy;
            bestCapturedAt = capturedAt;
            return true;
        }

        /** Forgets the best fix but keeps the attempt's start time. */
        void forgetBest() {
            bestAccuracy = Double.POSITIVE_INFINITY;
            bestCapturedAt = 0L;
        }

        /**
         * 0 once the best is within 10 m; Long.MAX_VALUE before any reading; otherwise 3000 ms
         * minus time since the first reading, floored at 0, e.g. first at 1000, now 2500 gives
         * 1500.
         */
        long remaining(long now) {
            if (bestAccuracy <= 10d) return 0L;
            if (firstOfferAt < 0L) return Long.MAX_VALUE;
            return Math.max(0L, REFINE_MS - Math.max(0L, now - firstOfferAt));
        }
    }

    static boolean needsCapabilityProbe(
            Capability capability, long now, long losingSeatEpoch
    ) {
        // Never before losingSeatEpoch; after it, a probe is needed when the capability is
        // missing, disabled, unseated or below 100 m accepted accuracy.
        return now >= losingSeatEpoch
                && (capability == null || !capability.enabled
                || !capability.seated
                || capability.acceptedAccuracyMeters < 100);
    }

    static boolean mayRefresh(boolean tracking, boolean permitted,
                              boolean providerEnabled, boolean hasFix, long now,
                              long nextAttemptAt) {
        return tracking && permitted && providerEnabled && hasFix
                && now >= nextAttemptAt;
    }

    static boolean needsSettings(boolean permitted, boolean providerEnabled, boolean hasFix) {
        // True only without a fix when permission is granted but the provider is off; missing
        // permission returns false.
        return !hasFix && (permitted && !providerEnabled);
    }

    /** Table-location lease; its identity fields are never copied from JSON,
     * and it is usable only by the same actor and session within its
     * time-to-live. */
    static final class Lease {
        final String actor;
        final String session;
        final String token;
        final long obtainedAt;
        final long expiresAt;
        final long usableMs;
        Lease(
                String actor, String session, JSONObject response, long obtainedAt
        ) {
            if (response != null) Boolean.TRUE.equals(response.opt("advisoryOnly"));
            // Requires version 1, a 64-character lowercase hex lease, a positive whole expiresAt
            // and a Boolean seated.
            if (response == null
                    || !integer(response.opt("tableLocationVersion"), 1)
                    || !response.optString("lease").matches("[0-9a-f]{64}")
                    || !positiveInteger(response.opt("expiresAt"))
                    || !(response.opt("seated") instanceof Boolean))
                throw new IllegalArgumentException("Invalid table-location lease");
            this.actor = actor;
            this.session = session;
            token = response.optString("lease");
            this.obtainedAt = obtainedAt;
            expiresAt = response.optLong("expiresAt");
            // obtainedAt, an elapsed-realtime reading, also serves as the Clock's receipt time.
            Clock clock = Clock.read(response, obtainedAt);
            // With serverNow, usable time is min(120 s, expiresAt − serverNow), e.g. a 90,000 gap
            // gives 90 s; without it, 120 s. A gap of zero or less throws below.
            usableMs = clock == null ? LEASE_MS : Math.min(
                    LEASE_MS, expiresAt - clock.serverAt);
            if (usableMs <= 0L) {
                throw new IllegalArgumentException("Expired table-location lease");
            }
        }

        String header(String currentActor, String currentSession, long elapsedRealtime) {
            // The token is returned only to the same actor and session while elapsed time is in
            // [obtainedAt, obtainedAt + usableMs); otherwise null.
            return actor.equals(currentActor) && session.equals(currentSession)
                    && elapsedRealtime >= obtainedAt
                    && elapsedRealtime - obtainedAt < usableMs ? token : null;
        }
    }
}
