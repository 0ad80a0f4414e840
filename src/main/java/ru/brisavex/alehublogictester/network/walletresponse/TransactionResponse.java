/*
 * Maps one transfer to and from JSON with Gson under the names tSender, tReceiver and tAmount,
 * parsing a single object or an array and writing back with the same names.
 */
package ru.brisavex.alehublogictester.network.walletresponse;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One transfer, under the same JSON names as the transfer body of BaseWalletRequest.
 */
public class TransactionResponse {

    @SerializedName("tSender")
    private String sender;
    @SerializedName("tReceiver")
    private String receiver;
    /**
     * Held as an int, so a JSON amount that is not a whole number or is outside int range makes
     * parsing throw.
     */
    @SerializedName("tAmount")
    private int amount;

    public TransactionResponse() {
    }

    public static TransactionResponse fromJson(String json) {
        return new Gson().fromJson(json, TransactionResponse.class);
    }

    public static TransactionResponse[] fromJsonList(String json) {
        return new Gson().fromJson(json, TransactionResponse[].class);
    }

    @Override
    public String toString()
    {
        return new Gson().toJson(this);
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public int getAmount() {
        return amount;
    }

}
