package walletstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the wallet server, which can't be had here: it keeps codes, backups, wallets and
 * transfers in memory and answers the endpoints the tester calls, on localhost only. Plain HTTP,
 * or HTTPS when a keystore file and its password are given. A created or imported wallet opens
 * with 1000 of the token "$@"; its public key is the Base64 of the SHA-256 of its private key.
 * Arguments: port [keystore password].
 */
public class WalletServerStub
{
    private static final String TOKEN = "$@";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** code -> public keys of its wallets; a code is registered once it is here */
    private final Map<String, List<String>> wallets = new HashMap<>();
    /** public key -> token -> amount */
    private final Map<String, Map<String, Long>> balances = new HashMap<>();
    private final List<JsonObject> transfers = new ArrayList<>();
    /** code -> file name -> bytes */
    private final Map<String, Map<String, byte[]>> backups = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("wallet server stub on " + (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String keystore, String password) throws Exception
    {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        }
        server.createContext("/", new WalletServerStub()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer;
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/uploadbackup")) {
            answer = uploadBackup(body);
        } else {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String code = string(request, "code");
            switch (path) {
                case "/getcode":
                    if (code == null || code.isEmpty()) code = UUID.randomUUID().toString();
                    wallets.putIfAbsent(code, new ArrayList<>());
                    answer = json("code", code);
                    break;
                case "/startwallet":
                    answer = json("status", wallets.containsKey(code));
                    break;
                case "/downloadbackup":
                    answer = downloadBackup(code, request.getAsJsonArray("files"));
                    break;
                case "/walletrequest":
                    answer = json("response", walletRequest(wallets.get(code), string(request, "url"), string(request, "data")));
                    break;
                default:
                    answer = null;
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    /** The body is the code, "\n", then the zip that becomes the code's backup. */
    private byte[] uploadBackup(byte[] body) throws IOException
    {
        int eol = 0;
        while (eol < body.length && body[eol] != '\n') eol++;
        String code = new String(body, 0, eol, StandardCharsets.UTF_8);
        if (!wallets.containsKey(code) || eol == body.length) return json("status", false);
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, eol + 1, body.length - eol - 1))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) files.put(e.getName(), zip.readAllBytes());
            }
        }
        backups.put(code, files);
        return json("status", true);
    }

    /** One line of the sent names the backup lacks, then a zip of what the sender lacks or holds otherwise. */
    private byte[] downloadBackup(String code, JsonArray sent) throws IOException
    {
        if (!wallets.containsKey(code)) return null;
        Map<String, byte[]> stored = backups.getOrDefault(code, Map.of());
        Map<String, String> local = new HashMap<>();
        List<String> delete = new ArrayList<>();
        for (JsonElement f : sent) {
            String name = string(f.getAsJsonObject(), "name");
            local.put(name, string(f.getAsJsonObject(), "md5"));
            if (!stored.containsKey(name)) delete.add(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((String.join(";", delete) + "\n").getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : stored.entrySet()) {
                if (HexFormat.of().formatHex(digest("MD5", f.getValue())).equals(local.get(f.getKey()))) continue;
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The inner answer as JSON text, or "" where the request is refused. */
    private String walletRequest(List<String> mine, String url, String data)
    {
        if (mine == null || url == null) return "";
        try {
            String[] p = url.substring(1).split("/", -1);
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
            if (url.equals("/node/ping")) {
                return String.valueOf(wallets.values().stream().mapToInt(List::size).sum());
            }
            if (url.equals("/newWallet")) {
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                return addWallet(mine, Base64.getEncoder().encodeToString(key));
            }
            if (url.equals("/importWallet")) {
                String key = GSON.fromJson(data, String.class);
                return key == null || key.isEmpty() ? "" : addWallet(mine, key);
            }
            if (url.equals("/wallets")) return GSON.toJson(mine);
            if (p.length == 6 && p[0].equals("wallets") && p[2].equals("transactions") && p[3].equals("create")) {
                return transfer(mine, p[1], p[4], Long.parseLong(p[5]));
            }
            if (p.length == 4 && p[0].equals("wallets") && p[2].equals("transactions") && p[3].equals("list")) {
                JsonArray list = new JsonArray();
                for (JsonObject t : transfers) {
                    if (p[1].equals(string(t, "tSender")) || p[1].equals(string(t, "tReceiver"))) list.add(t);
                }
                return GSON.toJson(list);
            }
            if (p.length >= 4 && p.length <= 5 && p[0].equals("node") && p[1].equals("state") && p[2].equals("account")) {
                Map<String, Long> account = balances.getOrDefault(p[3], Map.of());
                if (p.length == 5) return GSON.toJson(account.getOrDefault(p[4], 0L));
                Map<String, String> amounts = new TreeMap<>();
                account.forEach((token, amount) -> amounts.put(token, String.valueOf(amount)));
                return GSON.toJson(amounts);
            }
        } catch (RuntimeException e) {
            return "";
        }
        return "";
    }

    private String addWallet(List<String> mine, String privateKey)
    {
        String publicKey = Base64.getEncoder().encodeToString(digest("SHA-256", privateKey.getBytes(StandardCharsets.UTF_8)));
        if (!mine.contains(publicKey)) mine.add(publicKey);
        balances.putIfAbsent(publicKey, new HashMap<>(Map.of(TOKEN, 1000L)));
        JsonObject answer = new JsonObject();
        answer.addProperty("wiPublicKey", publicKey);
        return GSON.toJson(answer);
    }

    private String transfer(List<String> mine, String sender, String receiver, long count)
    {
        if (!mine.contains(sender) || count <= 0 || count > balances.get(sender).getOrDefault(TOKEN, 0L)) return "";
        balances.get(sender).merge(TOKEN, -count, Long::sum);
        balances.computeIfAbsent(receiver, k -> new HashMap<>()).merge(TOKEN, count, Long::sum);
        JsonObject t = new JsonObject();
        t.addProperty("tSender", sender);
        t.addProperty("tReceiver", receiver);
        t.addProperty("tAmount", count);
        transfers.add(t);
        return GSON.toJson(t);
    }

    private static String string(JsonObject o, String name)
    {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] json(String name, Object value)
    {
        JsonObject o = new JsonObject();
        o.add(name, GSON.toJsonTree(value));
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] digest(String algorithm, byte[] data)
    {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
