/*
 * Gson holder for the code carried in the /getcode reply, parsed by fromJson.
 */
package ru.brisavex.alehublogictester.network.serverresponse;

import com.google.gson.Gson;

public class CodeResponse {

    public CodeResponse(String code) {
        this.code = code;
    }

    public CodeResponse() {

    }

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns null when Gson rejects the text, instead of throwing.
     */
    public static CodeResponse fromJson(String json){
        try {
            return new Gson().fromJson(json, CodeResponse.class);
        }catch (Exception e){
            return null;
        }
    }
}
