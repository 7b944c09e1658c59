/*
 * JSON answer of /group/get, which Gson fills from the errorCode and response fields.
 */
package com.taltevo.rest.group;

/**
 * The group server's answer to a get request: the group.
 */
public class GetRestResponse {

    private Integer errorCode;
    /**
     * The group itself, with the asking user's member status.
     */
    private GroupDTO response;

    public Integer getErrorCode() {
        return errorCode;
    }

    public GroupDTO getResponse() {
        return response;
    }
}
