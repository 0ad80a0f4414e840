/*
 * Pairs a status code kept by BaseResponse with the raw body stream that Sender returns.
 * toStringResponse builds a StringResponse from the stream and then closes it, so the body must be
 * taken during that construction. A failing close, including one on a null stream, is ignored.
 */
package ru.brisavex.alehublogictester.network;

import java.io.InputStream;

public class InputStreamResponse extends BaseResponse
{
    private InputStream inputStream;

    public InputStreamResponse(int code) {
        super(code);
    }

    public InputStreamResponse(int code, InputStream inputStream) {
        super(code);
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public StringResponse toStringResponse()
    {
        StringResponse sr = new StringResponse(getCode(),inputStream);
        try {
            inputStream.close();
        }
        catch (Exception e)
        {

        }

        return sr;
    }

}
