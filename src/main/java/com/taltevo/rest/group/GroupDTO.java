/*
 * Group as the server sends it and as the cache stores it in JSON.
 */
package com.taltevo.rest.group;

/**
 * A group, with the member status of the user who asked for it.
 */
public class GroupDTO {

    private Long id;
    private Byte memberStatus;

    public Long getId() {
        return id;
    }

    public Byte getMemberStatus() {
        return memberStatus;
    }
}
