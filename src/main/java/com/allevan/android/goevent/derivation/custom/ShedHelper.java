/*
 * Sends a form's registrant data to a remote registration endpoint and handles what comes back.
 * createRequest adds fixed and stored entries to the form's map, wraps it as
 * {"Registrants":[map]}, posts it asynchronously through OkHttp and returns a ShedNetworkCallback
 * for callers to observe. The getQuery methods read the result map that this callback publishes.
 * digForRegistrantId pulls an id from the response body, and setRegistrantId and getRegistrantId
 * keep that id in shared preferences.
 */
package com.allevan.android.goevent.derivation.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShedHelper {
    private static ShedHelper instance;

    /**
     * The first caller's context builds the only instance; contexts passed in later calls are
     * ignored.
     */
    public static ShedHelper from(final Context context) {
        if (instance == null) {
            instance = new ShedHelper(context);
        }

        return instance;
    }

    //Http
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final String registrantsPath = "/events/34/registrants?access_token=YOUR_ACCESS_TOKEN";
    private OkHttpClient httpClient = new OkHttpClient();
    private Gson gson = new Gson();
    private final String locationKey = "location";
    private final String externalRegistrationIdKey = "external_registration_id";

    //General
    private SharedPreferences preferences;
    /**
     * One editor is reused for every write, and apply commits the change in the background.
     */
    private SharedPreferences.Editor preferencesEditor;
    private GOTextManager textManager;
    private GOMetricsManager metricsManager;

    private ShedHelper(final Context context) {
        this.init(context);
    }

    private void init(final Context context) {
        this.preferences = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        this.preferencesEditor = preferences.edit();
        this.textManager = GOTextManager.from(context);
        this.metricsManager = GOMetricsManager.from(context);
    }

    public ShedNetworkCallback createRequest(final ShedForm shedForm) {
        //Build
        final boolean sandbox = Boolean.parseBoolean(this.textManager.getString(700036));
        final String domain = this.textManager.getString(700037);
        final String filter = this.textManager.getString(700038);
        final String username = this.textManager.getString(700039);
        // When the sandbox flag parses as true, a fixed sandbox URL plus the registrants path is
        // used; otherwise domain is a format string filled with filter and username.
        // Boolean.parseBoolean gives false for anything except "true" in any letter case,
        // including null.
        final String baseUrl = sandbox ?
                "https://" + "sandbox.dashboard.partner.example" + "/pulse/api/v1" + this.registrantsPath :
                String.format(domain, filter, username);

        // This is the form's own map, so the entries added next stay in it after the request.
        final HashMap<String, String> registrants = shedForm.getRegistrants();
        registrants.put(this.locationKey, "90210");
        // When no user id is stored, an empty string is sent in its place.
        registrants.put(this.externalRegistrationIdKey, this.preferences.getString(GOUtils.getGcUserIdKey(), ""));
        registrants.put(this.textManager.getString(700029), this.textManager.getString(700024));
        final JsonArray array = new JsonArray();
        array.add(this.gson.toJsonTree(registrants));
        final JsonObject object = new JsonObject();
        object.add("Registrants", array);

        final RequestBody body = RequestBody.create(JSON, object.toString());
        // The empty query map leaves the URL as given, and the non-null body makes this a POST.
        final Request registration = this.buildRequest(new HashMap<String, String>(), baseUrl, body);

        final ShedNetworkCallback result = new ShedNetworkCallback();
        // enqueue returns at once and the callback later notifies observers on an OkHttp worker
        // thread, so an observer must be added to the returned object before the response arrives
        // in order to see it.
        this.httpClient.newCall(registration).enqueue(result);

        return result;
    }

    private Request buildRequest(HashMap<String, String> query, String baseUrl, RequestBody body) {
        String url = this.buildUrl(baseUrl, query).build().toString();

        Request.Builder requestBuilder = new Request.Builder();
        return body == null ? requestBuilder.url(url).build() : requestBuilder.url(url).post(body).build();
    }

    private HttpUrl.Builder buildUrl(String baseUrl, HashMap<String, String> query) {
        // HttpUrl.parse returns null for a malformed URL, and newBuilder then throws
        // NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();

        for (Map.Entry<String, String> entry : query.entrySet()) {
            urlBuilder.addQueryParameter(
                    entry.getKey(),
                    entry.getValue()
            );
        }

        return urlBuilder;
    }

    /**
     * The results object is the map that ShedNetworkCallback publishes, and the keys read here
     * match its RESPONSE constants.
     */
    public String getQueryResponseBody(final Object results) {
        return (String) ((Map) results).get("body");
    }

    public int getQueryResponseCode(final Object results) {
        return (int) ((Map) results).get("code");
    }

    public boolean getQueryStatus(final Object results) {
        return (boolean) ((HashMap) results).get("success");
    }

    /**
     * Returns 0 when no registrant carries an id. A non-numeric id makes Integer.valueOf throw
     * NumberFormatException, which is not caught here.
     */
    public int digForRegistrantId(final String json) {
        // The last registrant carrying an id wins
        int registrantId = 0;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // JSONObject.get throws JSONException on a missing Payload or Registrants key. The
            // catch then returns whatever id was found before the failure.
            final JSONObject payload = (JSONObject) jsonObject.get("Payload");
            if (payload != null) {
                final JSONArray registrants = (JSONArray) payload.get("Registrants");
                for (int i = 0; i < registrants.length(); ++i) {
                    final JSONObject item = registrants.getJSONObject(i);

                    // An id such as 123 or "123" reads as "123", which Integer.valueOf turns into
                    // 123. A registrant with no id or a null one is passed over.
                    String result = item.isNull("registrant_id") ? null : item.getString("registrant_id");
                    if (result != null && !result.isEmpty()) {
                        registrantId = Integer.valueOf(result);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return registrantId;
    }

    /**
     * Stored under the same key that getRegistrantId reads, and that reader returns 0 when nothing
     * is stored.
     */
    public void setRegistrantId(final int id) {
        this.preferencesEditor.putInt(GOUtils.getShedRegistrantIdKey(), id);
        this.preferencesEditor.apply();
    }

    public int getRegistrantId() {
        return this.preferences.getInt(GOUtils.getShedRegistrantIdKey(), 0);
    }

    /**
     * Reports the feature login twice: once as a user event with an event_service parameter and
     * once as a categorized event.
     */
    public void sendMetrics() {
        final Bundle params = new Bundle();
        params.putString("event_service", "feature_shed");
        this.metricsManager.sendUserEvent("login", params);

        this.metricsManager.sendEvent("feature_shed", "login", "login", null);
    }
}
