package ru.brisavex.alehublogictester.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class Sender
{

    public static InputStreamResponse get(String link)
    {
        // indexOf returning 0 is a case-sensitive prefix test.
        if(link.indexOf("https://")==0)
        {
            return getSecure(link,new HashMap<String,String>());
        }
        else
            return getUnsecure(link,new HashMap<String,String>());
    }

    public static InputStreamResponse get(String link, HashMap<String,String> headers)
    {
        if(link.indexOf("https://")==0)
        {
            return getSecure(link,headers);
        }
        else
            return getUnsecure(link,headers);
    }

    public static InputStreamResponse post(String link, SendData data)
    {
        if(link.indexOf("https://")==0)
        {
            return postSecure(link,data,new HashMap<String,String>());
        }
        else
            return postUnsecure(link,data,new HashMap<String,String>());
    }

    public static InputStreamResponse post(String link, SendData data, HashMap<String,String> headers )
    {
        if(link.indexOf("https://")==0)
        {
            return postSecure(link,data,headers);
        }
        else
            return postUnsecure(link,data,headers);
    }

    /**
     * Declares the wider BaseResponse type even though the variants build an InputStreamResponse,
     * so a caller must cast to reach the body stream.
     */
    public static BaseResponse put(String link, SendData data)
    {
        if(link.indexOf("https://")==0)
        {
            return putSecure(link,data,new HashMap<String,String>());
        }
        else
            return putUnsecure(link,data,new HashMap<String,String>());
    }

    public static BaseResponse put(String link, SendData data,HashMap<String,String> headers)
    {
        if(link.indexOf("https://")==0)
        {
            return putSecure(link,data,headers);
        }
        else
            return putUnsecure(link,data,headers);
    }

    private static void setHeaders(HttpURLConnection con,HashMap<String,String> headers)
    {
        for(String header : headers.keySet())
        {
            String value = headers.get(header);
            con.addRequestProperty(header,value);
        }
    }

    private static void setHeaders(HttpsURLConnection con,HashMap<String,String> headers)
    {
        for(String header : headers.keySet())
        {
            String value = headers.get(header);
            con.addRequestProperty(header,value);
        }
    }

    private static void setAccept(HttpURLConnection con)
    {
        con.addRequestProperty("Accept", "*/*");
        // Content-Type is set to JSON here. A caller header with the same name is then added as a
        // second value, not a replacement.
        con.setRequestProperty("Content-Type", "application/json;charset=utf-8");

    }

    private static void setAccept(HttpsURLConnection con)
    {
        con.addRequestProperty("Accept", "*/*");
        con.setRequestProperty("Content-Type", "application/json;charset=utf-8");

    }

    private static InputStream getInputStream(HttpURLConnection con)
    {
        InputStream is = null;
        try
        {
            // A status from 200 to 299 reads the normal stream; anything else reads the error
            // stream, which is null when the server sent no body. An exception also gives null.
            // For example, 404 returns the error body and 204 an empty normal stream. The
            // connection caches the status, so the second getResponseCode call does not send the
            // request again.
            if(con.getResponseCode()>199 && con.getResponseCode()<300)
            {
                is = con.getInputStream();
            }
            else
            {
                is = con.getErrorStream();
            }
        }
        catch (Exception e)
        {

        }
        return is;
    }

    private static InputStream getInputStream(HttpsURLConnection con)
    {
        InputStream is = null;
        try
        {
            if(con.getResponseCode()>199 && con.getResponseCode()<300)
            {
                is = con.getInputStream();
            }
            else
            {
                is = con.getErrorStream();
            }
        }
        catch (Exception e)
        {

        }
        return is;
    }

    /**
     * Copies the body in 1024-byte chunks until read returns -1, then flushes and closes both
     * streams. Any exception, such as one from a null SendData, is swallowed, so a failed upload
     * shows up only through the status read afterwards.
     */
    private static void write(OutputStream os,SendData data)
    {
        try
        {
            int r = 0;
            byte[] b = new byte[1024];
            while ( (r=data.getInputStream().read(b,0,1024)) > -1)
            {
                os.write(b,0,r);
            }
            os.flush();
            os.close();
            data.getInputStream().close();
        }
        catch (Exception e)
        {

        }
    }

    private static InputStreamResponse getUnsecure(String link,HashMap<String,String> headers)
    {
        // -1 stands for failure, both before a status is read and in the catch below.
        // getResponseCode itself also returns -1 for a response that is not valid HTTP.
        InputStreamResponse response = new InputStreamResponse(-1);
        try{
            HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
            setAccept(con);
            setHeaders(con,headers);
            // Headers and method are set before getResponseCode, which connects and sends the
            // request. Setting request properties after that point throws IllegalStateException.
            con.setRequestMethod("GET");
            response.setCode(con.getResponseCode());
            InputStream is = getInputStream(con);
            response.setInputStream(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setCode(-1);
        }
        return response;
    }

    private static InputStreamResponse getSecure(String link,HashMap<String,String> headers)
    {
        InputStreamResponse response = new InputStreamResponse(-1);
        try{
            HttpsURLConnection con = (HttpsURLConnection) new URL(link).openConnection();
            // The factory must be installed before connecting. Without Config.selfSignedSSL the
            // default factory is used.
            if(Config.selfSignedSSL!=null)
                con.setSSLSocketFactory(Config.selfSignedSSL);
            setAccept(con);
            setHeaders(con,headers);
            con.setRequestMethod("GET");
            con.connect();
            response.setCode(con.getResponseCode());
            InputStream is = getInputStream(con);
            response.setInputStream(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setCode(-1);
        }
        return response;
    }

    private static InputStreamResponse postUnsecure(String link,SendData post, HashMap<String,String> headers)
    {
        InputStreamResponse response = new InputStreamResponse(-1);
        try{
            HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
            setAccept(con);
            setHeaders(con,headers);
            con.setRequestMethod("POST");
            // setDoOutput(true) must come before getOutputStream, which otherwise throws
            // ProtocolException.
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            write(os,post);
            // write has already closed the output stream, and reading the status completes the
            // exchange.
            response.setCode(con.getResponseCode());
            InputStream is = getInputStream(con);
            response.setInputStream(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setCode(-1);
        }
        return response;
    }

    private static InputStreamResponse postSecure(String link,SendData post, HashMap<String,String> headers)
    {
        InputStreamResponse response = new InputStreamResponse(-1);
        try{
            HttpsURLConnection con = (HttpsURLConnection) new URL(link).openConnection();
            if(Config.selfSignedSSL!=null)
                con.setSSLSocketFactory(Config.selfSignedSSL);
            setAccept(con);
            setHeaders(con,headers);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();

            write(os,post);
            response.setCode(con.getResponseCode());
            InputStream is = getInputStream(con);
            response.setInputStream(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setCode(-1);
        }
        return response;
    }

    private static InputStreamResponse putUnsecure(String link,SendData put, HashMap<String,String> headers)
    {
        InputStreamResponse response = new InputStreamResponse(-1);
        try{
            HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
            setAccept(con);
            setHeaders(con,headers);
            // Follows the same steps as postUnsecure, with PUT as the method.
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            write(os,put);
            response.setCode(con.getResponseCode());
            InputStream is = getInputStream(con);
            response.setInputStream(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setCode(-1);
        }
        return response;
    }

    /**
     * Follows the same steps as postSecure, including the socket factory step, with PUT as the
     * method.
     */
    private static InputStreamResponse putSecure(String link,SendData put, HashMap<String,String> headers)
    {
        InputStreamResponse response = new InputStreamResponse(-1);
        try{
            HttpsURLConnection con = (HttpsURLConnection) new URL(link).openConnection();
            if(Config.selfSignedSSL!=null)
                con.setSSLSocketFactory(Config.selfSignedSSL);
            setAccept(con);
            setHeaders(con,headers);
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            write(os,put);
            response.setCode(con.getResponseCode());
            InputStream is = getInputStream(con);
            response.setInputStream(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setCode(-1);
        }
        return response;
    }
}
