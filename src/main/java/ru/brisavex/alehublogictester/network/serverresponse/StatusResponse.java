/*
 * Reads a JSON object's boolean "status" through Gson; a missing field leaves it false, and
 * unparsable text makes fromJson return null.
 */
package ru.brisavex.alehublogictester.network.serverresponse;

import com.google.gson.Gson;

public class StatusResponse {

    public StatusResponse() {

    }

    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public static StatusResponse fromJson(String json){
        try {
            return new Gson().fromJson(json, StatusResponse.class);
        }catch (Exception e){
            return null;
        }
    }
}
