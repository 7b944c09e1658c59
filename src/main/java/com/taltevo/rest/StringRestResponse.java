/*
 * JSON answer of the group server whose payload is a string; only errorCode is read here.
 */
package com.taltevo.rest;

/**
 * The group server's answer that carries a plain string.
 */
public class StringRestResponse {

    private Integer errorCode;

    public Integer getErrorCode() {
        return errorCode;
    }
}
