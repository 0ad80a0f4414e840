package ru.brisavex.alehublogictester.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Request body as a stream. Sender copies it to the connection and closes it.
 */
public class SendData
{
    private InputStream inputStream;

    public SendData(String data) {
        this.inputStream = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
    }

    public SendData(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
