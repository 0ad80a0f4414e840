/*
 * Describes one wallet request as four strings: the session code, a lowercase verb, an optional
 * body and a path. Each static factory fills in the verb and path for one operation. Wallet keys
 * and tokens are URL-encoded in UTF-8 so they stay single path segments. toJson turns the whole
 * object into JSON with Gson.
 */
package ru.brisavex.alehublogictester.network;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;

public class BaseWalletRequest
{
    /**
     * Gson skips static fields, so these verb names never appear as keys in toJson output.
     */
    public static String GET = "get";
    public static String POST = "post";
    public static String PUT = "put";

    private String code;
    private String type;
    private String data;
    private String url;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gson leaves out null fields by default. For example, pingRequest with code abc gives only
     * the keys code, type and url, with type get and url /node/ping.
     */
    public String toJson()
    {
        return new Gson().toJson(this);
    }



    public BaseWalletRequest(String code)
    {
        this.code = code;
    }

    public static BaseWalletRequest pingRequest(String code)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(GET);
        request.setUrl("/node/ping");
        return request;
    }

    public static BaseWalletRequest createWalletRequest(String code)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(POST);
        // An empty string, unlike null, keeps the data key in the JSON.
        request.setData("");
        request.setUrl("/newWallet");
        return request;
    }

    public static BaseWalletRequest createTransactionRequest(String code, String sender, String receiver, int count)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(POST);
        request.setData("");
        try {
            // URLEncoder uses form encoding, so a key like a/b+c= becomes a%2Fb%2Bc%3D and cannot
            // split the path. The count is appended in decimal, sign included. A null sender or
            // receiver throws inside the try and leaves url null, which toJson then omits.
            request.setUrl("/wallets/"+ URLEncoder.encode(sender,"UTF-8")+"/transactions/create/"+ URLEncoder.encode(receiver,"UTF-8")+"/"+count);
        }
        catch (Exception e)
        {

        }

        return request;
    }

    public static BaseWalletRequest importWalletRequest(String code, String wallet)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(PUT);
        // The wallet is wrapped as a JSON string, so abc becomes "abc" with its quotes, and toJson
        // later escapes those quotes again inside data.
        request.setData(new Gson().toJson(wallet));
        request.setUrl("/importWallet");
        return request;
    }

    public static BaseWalletRequest transactionsRequest(String code,String wallet)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(GET);
        try {
            request.setUrl("/wallets/"+URLEncoder.encode(wallet,"UTF-8")+"/transactions/list");
        }
        catch (Exception e)
        {

        }
        return request;
    }

    public static BaseWalletRequest walletBalanceRequest(String code,String wallet)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(GET);
        try {
            request.setUrl("/node/state/account/"+URLEncoder.encode(wallet,"UTF-8"));
        }
        catch (Exception e)
        {

        }

        return request;
    }

    public static BaseWalletRequest walletTokenRequest(String code,String wallet,String token)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(GET);
        try {
            // The token $@ encodes to %24%40, so the token balance path ends in /%24%40. Charset
            // names are case-insensitive, so utf-8 works the same as UTF-8.
            request.setUrl("/node/state/account/"+URLEncoder.encode(wallet,"UTF-8")+"/"+URLEncoder.encode(token,"utf-8"));
        }
        catch (Exception e)
        {

        }
        return request;
    }

    public static BaseWalletRequest walletsListRequest(String code)
    {
        BaseWalletRequest request = new BaseWalletRequest(code);
        request.setType(GET);
        request.setUrl("/wallets");
        return request;
    }


    /**
     * Serializes through toString to JSON with the keys tSender, tReceiver and tAmount, as set by
     * the SerializedName annotations.
     */
    private static class CreateTransactionRequestBody
    {
        public CreateTransactionRequestBody()
        {

        }

        public CreateTransactionRequestBody(String sender,String receiver,int amount)
        {
            this.sender = sender;
            this.receiver = receiver;
            this.amount = amount;
        }

        @Override
        public String toString()
        {
            return new Gson().toJson(this);
        }
        @SerializedName("tSender")
        private String sender;
        @SerializedName("tReceiver")
        private String receiver;
        @SerializedName("tAmount")
        private int amount;

        public String getSender() {
            return sender;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public String getReceiver() {
            return receiver;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }
}
