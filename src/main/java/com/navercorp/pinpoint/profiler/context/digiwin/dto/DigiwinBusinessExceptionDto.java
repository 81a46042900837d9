package com.navercorp.pinpoint.profiler.context.digiwin.dto;

/**
 * The JSON body of a business error response, e.g. {"errorCode":"ORDER-0001","errorMessage":"..."}.
 * The error code starts with the code of the application that raised the error.
 */
public class DigiwinBusinessExceptionDto {

    private String errorCode;

    /**
     * True when the body carries an error code.
     */
    public boolean valid() {
        return errorCode != null && !errorCode.isEmpty();
    }

    /**
     * The error code up to its first '-', or the whole code when it has none.
     */
    public String extractErrorAppCode() {
        int index = errorCode.indexOf('-');
        return index < 0 ? errorCode : errorCode.substring(0, index);
    }
}
