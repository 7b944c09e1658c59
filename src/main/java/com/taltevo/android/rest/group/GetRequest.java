/*
 * Pairs the group server's /group/get path with a GetGroupCommand, so the answer is read as a
 * GetRestResponse.
 */
package com.taltevo.android.rest.group;

import android.content.Context;

import com.taltevo.android.rest.RestRequestBase;
import com.taltevo.rest.group.GetGroupCommand;
import com.taltevo.rest.group.GetRestResponse;

/**
 * Fetches a group, with the caller's member status.
 */
public class GetRequest extends RestRequestBase {

    public GetRequest(Context context, GetGroupCommand cmd) {
        super(context, "/group/get", cmd, GetRestResponse.class);
    }
}
