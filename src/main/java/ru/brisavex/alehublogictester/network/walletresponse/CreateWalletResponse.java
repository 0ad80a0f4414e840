/*
 * Holds the public key from a wallet-creation JSON response, which Gson can parse as either one
 * object or an array of objects.
 */
package ru.brisavex.alehublogictester.network.walletresponse;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateWalletResponse implements Serializable {

    /**
     * Gson fills this field from the JSON key wiPublicKey rather than publicKey, and leaves it
     * null when that key is absent.
     */
    @SerializedName("wiPublicKey")
    private String publicKey;

    public CreateWalletResponse() {
    }

    public static CreateWalletResponse fromJson(String json) {
        return new Gson().fromJson(json, CreateWalletResponse.class);
    }

    /**
     * Expects a top-level JSON array, and each element becomes one instance.
     */
    public static CreateWalletResponse[] fromJsonList(String json) {
        return new Gson().fromJson(json, CreateWalletResponse[].class);
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

}
