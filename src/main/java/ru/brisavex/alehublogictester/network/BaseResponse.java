package ru.brisavex.alehublogictester.network;

/**
 * HTTP status code of a response, -1 when the request threw.
 */
public class BaseResponse
{
    private int code;

    public BaseResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
