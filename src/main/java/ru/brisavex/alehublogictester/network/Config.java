/*
 * Holds mutable static settings shared by the console and Sender: the server address and port, an
 * optional socket factory that Sender installs on HTTPS connections, the session code, and the id
 * that names the code file. getConfig renders them as labeled lines.
 */
package ru.brisavex.alehublogictester.network;

import javax.net.ssl.SSLSocketFactory;

public class Config
{
    public static String BASE_URL = "https://203.0.113.10";
    public static int BASE_PORT = 1111;
    public static SSLSocketFactory selfSignedSSL = null;
    public static String code;
    public static String id = "bb";
    public static String BASE_DIR = "";

    public static String getConfig()
    {
        String cfg = "";
        cfg+="url:"+BASE_URL+"\n";
        cfg+="port: "+BASE_PORT+"\n";
        cfg+="dir: "+BASE_DIR+"\n";
        cfg+="id: "+id+"\n";
        cfg+="cert: "+(selfSignedSSL!=null)+"\n";
        cfg+="code: "+code;
        return cfg;
    }
}
