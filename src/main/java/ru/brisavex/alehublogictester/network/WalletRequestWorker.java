/*
 * Wallet operations, each built from a BaseWalletRequest carrying Config.code and posted through
 * doRequest to the single /walletrequest path. doRequest unwraps the outer WalletBaseResponse, and
 * each method parses its inner response string into the type it returns. A null or empty inner
 * string gives a fallback instead: null for the create, import and transaction calls, an empty
 * list or map, 0 or false.
 */
package ru.brisavex.alehublogictester.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brisavex.alehublogictester.network.walletresponse.CreateWalletResponse;
import ru.brisavex.alehublogictester.network.walletresponse.TransactionResponse;
import ru.brisavex.alehublogictester.network.walletresponse.WalletBaseResponse;

public class WalletRequestWorker {
    /**
     * Reads the body text whatever the status code and parses it as WalletBaseResponse; each
     * public method calls getResponse on the result directly.
     */
    private static WalletBaseResponse doRequest(BaseWalletRequest request) {
        String data = Sender.post(Config.BASE_URL + ":" + Config.BASE_PORT + "/walletrequest", new SendData(request.toJson())).toStringResponse().getData();

        System.out.println(data);

        return WalletBaseResponse.fromJson(data);
    }


    public static CreateWalletResponse createWallet() {
        BaseWalletRequest createWalletRequest = BaseWalletRequest.createWalletRequest(Config.code);
        String response = doRequest(createWalletRequest).getResponse();

        if (response != null && response.length() > 0) return CreateWalletResponse.fromJson(response);

        return null;
    }

    public static CreateWalletResponse importWallet(String privateKey) {
        BaseWalletRequest request = BaseWalletRequest.importWalletRequest(Config.code, privateKey);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) return CreateWalletResponse.fromJson(response);

        return null;
    }

    public static TransactionResponse createTransaction(String senderPublicKey, String recieverPublicKey, int count) {
        BaseWalletRequest request = BaseWalletRequest.createTransactionRequest(Config.code, senderPublicKey, recieverPublicKey, count);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) return TransactionResponse.fromJson(response);

        return null;
    }

    /**
     * Null entries of the parsed array are dropped, so the list may be shorter than the array the
     * server sent.
     */
    public static List<TransactionResponse> getWalletTransactions(String publicKey) {
        BaseWalletRequest request = BaseWalletRequest.transactionsRequest(Config.code, publicKey);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) {
            TransactionResponse[] arr = TransactionResponse.fromJsonList(response);
            List<TransactionResponse> list = new ArrayList<>();

            for (TransactionResponse tr : arr) {
                if (tr != null) list.add(tr);
            }

            return list;
        }

        return new ArrayList<>();
    }

    public static HashMap<String, String> getWalletBalance(String publicKey) {
        BaseWalletRequest request = BaseWalletRequest.walletBalanceRequest(Config.code, publicKey);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) {

            // The anonymous TypeToken subclass keeps the generic map type, which HashMap.class
            // alone would lose to erasure.
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();

            return new Gson().fromJson(response, type);
        }

        return new HashMap<>();
    }

    /**
     * An empty reply yields 0, the same value as a zero balance.
     */
    public static Long getWalletBalanceByTokenType(String publicKey, String tokenType) {
        BaseWalletRequest request = BaseWalletRequest.walletTokenRequest(Config.code, publicKey, tokenType);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) return new Gson().fromJson(response, Long.class);

        return 0L;
    }

    /**
     * As with transactions, null entries of the parsed array are left out of the list.
     */
    public static List<String> getWallets() {
        BaseWalletRequest request = BaseWalletRequest.walletsListRequest(Config.code);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) {
            System.out.println(response);

            String[] arr = new Gson().fromJson(response, String[].class);
            List<String> list = new ArrayList<>();

            for (String tr : arr) {
                if (tr != null) list.add(tr);
            }

            return list;
        }

        return new ArrayList<>();
    }

    /**
     * True for any non-empty inner response; its content is not checked.
     */
    public static boolean ping() {
        BaseWalletRequest request = BaseWalletRequest.pingRequest(Config.code);
        String response = doRequest(request).getResponse();

        if (response != null && response.length() > 0) return true;

        return false;
    }
}
