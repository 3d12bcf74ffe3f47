/*
 * Receives the outcome of a REST call, with a response object either way.
 */
package com.al.obdroad.listener;

import com.al.obdroad.model.RestSingleResponseDto;

public interface RestResponseListener {
    void onSuccess(RestSingleResponseDto responseDto);
    void onFailure(RestSingleResponseDto responseDto);
}
