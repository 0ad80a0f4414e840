package ru.brisavex.alehublogictester.network.walletresponse;

import com.google.gson.Gson;

/**
 * Envelope of every "/walletrequest" answer. The field "response" holds the inner JSON as a
 * string, empty when the request was refused.
 */
public class WalletBaseResponse {

    private String response;

    public WalletBaseResponse() {
    }

    public static WalletBaseResponse fromJson(String json) {
        return new Gson().fromJson(json, WalletBaseResponse.class);
    }

    public String getResponse() {
        return response;
    }

}
