/*
 * Describes one group-server call: its API path, its command object and the class its JSON answer
 * parses into. GsonRequest reads these four values to build the POST and parse the reply.
 */
package com.taltevo.android.rest;

import android.content.Context;

/**
 * One call of the group server: the API path, the command whose fields it sends and the class
 * of its answer.
 */
public abstract class RestRequestBase {

    /**
     * GsonRequest uses it to look up the server address and the uid header.
     */
    private final Context context;
    private final String api;
    private final Object command;
    private final Class<?> responseClazz;

    /**
     * All four values are fixed at construction; subclasses pass a constant path and answer class.
     */
    protected RestRequestBase(Context context, String api, Object command, Class<?> responseClazz) {
        this.context = context;
        this.api = api;
        this.command = command;
        this.responseClazz = responseClazz;
    }

    public Context getContext() {
        return context;
    }

    public String getApi() {
        return api;
    }

    public Object getCommand() {
        return command;
    }

    public Class<?> getResponseClazz() {
        return responseClazz;
    }
}
