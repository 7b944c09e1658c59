/*
 * A Volley request that POSTs a RestRequestBase to the group server. The URL is the saved server
 * address followed by the request's API path. The command's fields go as form parameters and the
 * signed-in uid as a header. The answer is parsed with Gson into the request's response class and
 * handed to the listener.
 */
package com.taltevo.android.volley.vendor.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.taltevo.android.preferences.LocalPreferences;
import com.taltevo.android.rest.RestRequestBase;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs a rest request's command fields to the group server and parses the JSON answer into the
 * request's response class. The signed-in uid goes along in the "uid" header.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * Gson instances are thread-safe, so one is shared across requests and Volley threads.
     */
    private static final Gson GSON = new Gson();

    private final RestRequestBase restRequest;
    private final Response.Listener<T> listener;

    public GsonRequest(RestRequestBase restRequest, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, LocalPreferences.getServerAddress(restRequest.getContext()) + restRequest.getApi(), errorListener);
        this.restRequest = restRequest;
        this.listener = listener;
        // Answers are never served from Volley's cache; every call reaches the server.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // With no one signed in this sends "0".
        headers.put("uid", String.valueOf(LocalPreferences.getUid(restRequest.getContext())));
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        // Gson skips null fields by default, so unset command fields are not sent. Each value is
        // sent as its string form; for example, groupId 1001 becomes groupId=1001.
        for (Map.Entry<String, JsonElement> field : GSON.toJsonTree(restRequest.getCommand()).getAsJsonObject().entrySet()) {
            params.put(field.getKey(), field.getValue().getAsString());
        }
        return params;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in the headers, or Volley's default when
            // none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Unchecked: the caller must pick a T that matches the request's response class, or a
            // ClassCastException appears in the listener.
            T result = (T) GSON.fromJson(json, restRequest.getResponseClazz());
            // Cache headers are attached as Volley expects, though setShouldCache(false) keeps
            // them from being stored.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both decoding and JSON errors become a ParseError, which Volley passes to the error
            // listener.
            return Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread after a successful parse.
        listener.onResponse(response);
    }
}
