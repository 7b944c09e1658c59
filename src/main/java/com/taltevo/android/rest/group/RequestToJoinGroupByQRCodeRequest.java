/*
 * Pairs /group/requestToJoinGroupByQRCode with a RequestToJoinGroupCommand; the answer is read as
 * a StringRestResponse.
 */
package com.taltevo.android.rest.group;

import android.content.Context;

import com.taltevo.android.rest.RestRequestBase;
import com.taltevo.rest.StringRestResponse;
import com.taltevo.rest.group.RequestToJoinGroupCommand;

/**
 * Joins a group from its scanned QR code.
 */
public class RequestToJoinGroupByQRCodeRequest extends RestRequestBase {

    public RequestToJoinGroupByQRCodeRequest(Context context, RequestToJoinGroupCommand cmd) {
        super(context, "/group/requestToJoinGroupByQRCode", cmd, StringRestResponse.class);
    }
}
