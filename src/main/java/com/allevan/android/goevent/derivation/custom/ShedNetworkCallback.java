/*
 * Turns an OkHttp call outcome into a success flag, body text and status code, and publishes them
 * to observers as one map. Network failures and body-read errors both publish false, an empty body
 * and code 0.
 */
package com.allevan.android.goevent.derivation.custom;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;

public class ShedNetworkCallback extends Observable implements Callback {
    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_BODY = "body";
    public static final String RESPONSE_CODE = "code";

    /**
     * The same map object is refilled and passed to observers on each result.
     */
    HashMap<String, Object> results = new HashMap<String, Object>();

    @Override
    public void onFailure(Request request, IOException e) {
        e.printStackTrace();
        this.publishResult(false, "", 0);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        try {
            final String resBody = response.body().string();
            final int code = response.code();
            this.publishResult(response.isSuccessful(), resBody, code);
        } catch (Exception e) {
            e.printStackTrace();
            this.publishResult(false, "", 0);
        }
    }

    private void publishResult(Boolean success, String responseBody, Integer code) {
        this.results.put(RESPONSE_SUCCESS, success);
        this.results.put(RESPONSE_BODY, responseBody);
        this.results.put(RESPONSE_CODE, code);

        // setChanged is needed because Observable.notifyObservers does nothing unless the object
        // is marked as changed.
        setChanged();
        notifyObservers(this.results);
    }
}
