/*
 * Holds an HTTP status code, inherited from BaseResponse, with the response body as text, either
 * given directly or read in full from a stream.
 */
package ru.brisavex.alehublogictester.network;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringResponse extends BaseResponse {

    private String data;

    public StringResponse(int code) {
        super(code);
    }

    public StringResponse(int code, String data) {
        super(code);
        this.data = data;
    }

    public StringResponse(int code, InputStream is) {
        super(code);
        this.data = read(is);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setData(InputStream is) {
        this.data = read(is);
    }

    /**
     * Joins the lines with \n, so a trailing line break is dropped and \r\n endings become \n;
     * bytes are decoded with the platform default charset. A read failure is not thrown but
     * returned as the exception's text, which callers then see as the body.
     */
    private static String read(InputStream is) {
        try {
            StringBuffer resp = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String ln;

            boolean first = true;

            while ((ln = reader.readLine()) != null) {
                if (!first) {
                    resp.append("\n");
                } else {
                    first = false;
                }

                resp.append(ln);
            }

            return resp.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
