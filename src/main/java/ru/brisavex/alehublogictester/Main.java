/*
 * Runs an interactive console client for a wallet server. main first reads an address, port and id
 * into Config and builds the socket factory from cert.csr. It then exchanges the code stored in
 * the id-named file through ServerRequestWorker, writes Config.code back, tries a backup upload
 * and starts the wallet. After that it reads one command per line and dispatches to helpers that
 * call WalletRequestWorker and print the results. All console input goes through the shared reader
 * br, and the volatile loop flag is the only link between the console and any repeat-send threads
 * that the loop command starts.
 */
package ru.brisavex.alehublogictester;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import ru.brisavex.alehublogictester.network.Config;
import ru.brisavex.alehublogictester.network.SelfSignedSSLSocketFactory;
import ru.brisavex.alehublogictester.network.ServerRequestWorker;
import ru.brisavex.alehublogictester.network.WalletRequestWorker;
import ru.brisavex.alehublogictester.network.walletresponse.CreateWalletResponse;
import ru.brisavex.alehublogictester.network.walletresponse.TransactionResponse;

public class Main
{
    /**
     * Shared by main and every prompt helper. It is assigned only at the top of main, so no helper
     * may run before that.
     */
    private static BufferedReader br = null;
    public static String url = "https://203.0.113.10";
    public static int port = 1111;
    /**
     * When true, the wallet helpers print the stack traces of the exceptions they catch. The dn
     * command flips it.
     */
    public static boolean debug = true;
    /**
     * Filled by createwallet and replaced by walletslist. The selection prompts fetch their own
     * fresh list instead of reading this one.
     */
    public static List<String> wallets = new ArrayList<>();
    /**
     * Written by the console thread and read by every repeat-send thread. Being volatile makes a
     * loopstop visible to those threads on their next check.
     */
    public static volatile boolean loop = true;

    public static void main(String[] args)
    {
        try {
            br = new BufferedReader(new InputStreamReader(System.in));

            System.out.println("write url (default https://203.0.113.10): ");
            // An empty line keeps the Config default. At end of input readLine returns null, so
            // the length call throws and main ends through the outer catch.
            String r = br.readLine();
            if (r.length()>0)
                Config.BASE_URL = r;

            System.out.println("write port (default 1111): ");
            r = br.readLine();
            if (r.length()>0)
                Config.BASE_PORT = Integer.parseInt(r);

            System.out.println("write id (default bb");
            r = br.readLine();
            // The id is set before the code is loaded because it names the code file. For example,
            // id bb reads and writes the file bbcode.
            if (r.length()>0)
                Config.id= r;

            // The factory is stored before any request so that Sender can install it on HTTPS
            // connections. cert.csr is resolved against the working directory.
            Config.selfSignedSSL = SelfSignedSSLSocketFactory.buildSslSocketFactory(new File("cert.csr"));
            // loadCode yields an empty string when no code file exists. Whatever Config.code holds
            // afterwards is saved, and a null leaves the file untouched.
            System.out.println(ServerRequestWorker.getCode(loadCode()));
            saveCode(Config.code);
            // A failed backup upload is only printed, and startup goes on.
            try{
                System.out.println("upload backup: "+ServerRequestWorker.uploadBackup());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            System.out.println("prass any key to start wallet \n");
            // This read only pauses startup until Enter is pressed; the text itself is ignored.
            r = br.readLine();

            System.out.println(ServerRequestWorker.startWallet());
            System.out.println("connect to "+Config.BASE_URL+":"+Config.BASE_PORT+"\n");
            WalletRequestWorker.ping();
            Main.printHelp();
            // Each pass handles one line, and text that matches no command is ignored without a
            // message. The first two tests call equals on the literal and so accept null. At end
            // of input, though, the third test throws NullPointerException and leaves through the
            // outer catch and finally.
            while (true)
            {
                String input = br.readLine();
                if("q".equals(input))
                {
                    try{
                        // The backup download is tried before exiting. A failure is printed and
                        // the exit still happens.
                        ServerRequestWorker.downloadBackup();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    System.out.println("Exit!");
                    // System.exit does not return, so the finally block below never runs on this
                    // path, and any repeat-send threads stop along with the JVM.
                    System.exit(0);
                    continue;
                }
                else if ("dn".equals(input))
                {
                    debug = !debug;
                    System.out.println("debug="+debug);
                    continue;
                }
                else if (input.equals("ping"))
                {
                    System.out.println("Start ping");
                    WalletRequestWorker.ping();
                    continue;
                }
                else if (input.equals("createwallet"))
                {
                    createWallet();
                    continue;
                }
                else if (input.equals("balance"))
                {
                    getWalletBalance();
                    continue;
                }
                else if(input.equals("balancet"))
                {
                    getWalletBalanceT();
                    continue;
                }
                else if(input.equals("h"))
                {
                    printHelp();
                    continue;
                }
                else if (input.equals("walletslist"))
                {
                    walletsList();
                    continue;
                }
                else if(input.equals("sendmoney"))
                {
                    sendMoney();
                    continue;
                }
                else if (input.equals("transactions"))
                {
                    getWallettransactions();
                    continue;
                }
                else if (input.equals("loop"))
                {
                    // Each loop command starts another thread. All of these threads share the one
                    // flag, so a single loopstop ends them all.
                    sendloop();
                    continue;
                }
                else if (input.equals("loopstop"))
                {
                    loop = false;
                    continue;
                }
                else if(input.equals("import"))
                {
                    importWallet();
                    continue;
                }

            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(br!=null)
                try {
                    br.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Returns the first line, without its line ending, of the file named Config.id plus code in
     * the working directory. Any failure, such as a missing file, gives an empty string, while an
     * existing empty file gives null from readLine.
     */
    public static String loadCode()
    {
        try {
            FileInputStream fis = new FileInputStream(new File(Config.id+"code"));
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String code = br.readLine();
            br.close();
            fis.close();
            return code;
        }
        catch (Exception e)
        {

        }
        return "";
    }

    /**
     * Overwrites the same file loadCode reads. A null code leaves the file as it is; errors are
     * swallowed.
     */
    public static void saveCode(String code)
    {
        try
        {
            if (code == null) return;
            // The code is written without a line ending, so loadCode's readLine gets it back whole
            // as long as the code holds no line break.
            FileOutputStream fos = new FileOutputStream(new File(Config.id+"code"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(code,0,code.length());
            bw.flush();
            bw.close();
            fos.close();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Carries the sender, receiver and amount chosen at the prompt to the repeat-send thread. All
     * three are set before the thread starts, which makes them visible to it.
     */
    private static class SendData
    {
        String sender;
        String reciver;
        int count;
    }

    /**
     * Collects a sender, receiver and amount the same way sendMoney does, then starts a background
     * thread that sends that transaction again and again until loop turns false. loop is set true
     * first so that an earlier loopstop does not stop the new thread at once. Only the parse calls
     * are wrapped, so a failing readLine here throws up to main's outer catch.
     */
    private static void sendloop() throws IOException {
        loop = true;
        SendData sData = new SendData();
        List<String> wls = WalletRequestWorker.getWallets();
        System.out.println("select sender wallet:");
        for (int i = 0;i<wls.size();i++)
        {
            System.out.println(i+") "+wls.get(i));
        }
        System.out.println("wallet: ");
        String input = br.readLine();
        // -1 marks no usable number. With three wallets listed, input 1 picks the second key.
        // Input 5, or any text, is out of range or unparsable, so the raw text itself is used as
        // the wallet.
        int n = -1;
        try {
            n = Integer.parseInt(input);

        }catch (Exception e)
        {

        }
        String sender = input;
        if(n>=0 && n<wls.size())
            sender = wls.get(n);

        System.out.println("write receiver (like /Z+Cb5q39bySjkXSDROXK6aEzU+0TzWJo/NRZ+gpHCc=): ");
        String receiver = br.readLine();
        System.out.println("count (integer): ");
        // A count that is not a whole number stays 0 and is still sent.
        int count = 0;
        try {
            count = Integer.parseInt(br.readLine());
        }catch (Exception e)
        {

        }
        sData.count = count;
        sData.reciver = receiver;
        sData.sender = sender;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // There is no pause between requests, and the flag is checked once per request.
                // Exceptions are swallowed, so one failed request does not end the loop.
                while (loop)
                {
                    try
                    {
                        TransactionResponse done = WalletRequestWorker.createTransaction(sData.sender,sData.reciver,sData.count);
                        if(done!=null)
                            System.out.println("you success send "+sData.count+" to "+sData.reciver+" from "+sData.sender);
                        else
                            System.out.println("error send money");
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }).start();

    }

    /**
     * Lists the commands that the main loop accepts.
     */
    private static void printHelp()
    {
        System.out.println("dn - turn on/off debug network");
        System.out.println("import - import wallet");
        System.out.println("createwallet - create new wallet");
        System.out.println("walletslist - get list of wallets");
        System.out.println("balance - get balance of wallet");
        System.out.println("balancet - get balance of wallet in tokens $@");
        System.out.println("sendmoney - send money to another wallet");
        System.out.println("transactions - get transactions of wallet");
        System.out.println("loop - send at loop");
        System.out.println("loopstop - stop send");
        System.out.println("h - print help");
        System.out.println("q - exit");
    }

    /**
     * A null response means the server call failed. Otherwise the new public key is remembered in
     * wallets.
     */
    private static void createWallet()
    {
        CreateWalletResponse data = WalletRequestWorker.createWallet();
        if(data!=null)
        {
            System.out.println("you create wallet="+data.getPublicKey());
            wallets.add(data.getPublicKey());

        }
        else
            System.out.println("error create wallet");
    }

    /**
     * Prints the fetched keys with their indexes and makes wallets an exact copy of them.
     */
    private static void walletsList()
    {
        List<String> wls = WalletRequestWorker.getWallets();
        System.out.println("you wallets:");
        for (int i = 0;i<wls.size();i++)
        {
            System.out.println(i+") "+ wls.get(i));
        }
        wallets.clear();
        wallets.addAll(wls);
    }

    /**
     * Uses the same selection as the other prompts, then asks for the balance in the $@ token
     * type. A null result counts as failure.
     */
    private static void getWalletBalanceT()
    {
        List<String> wls = WalletRequestWorker.getWallets();
        System.out.println("select wallet:");
        for (int i = 0;i<wls.size();i++)
        {
            System.out.println(i+") "+wls.get(i));
        }
        System.out.println("wallet: ");
        try
        {
            String input = br.readLine();
            int n = -1;
            try {
                n = Integer.parseInt(input);

            }catch (Exception e)
            {

            }
            String wallet = input;
            if(n>=0 && n<wls.size())
                wallet = wls.get(n);
            Long bal = WalletRequestWorker.getWalletBalanceByTokenType(wallet,"$@");
            if(bal!=null)
            {
                System.out.println("balance="+bal+" of "+wallet);
            }
            else
                System.out.println("error get balance");
        }
        catch (Exception e)
        {
            if(debug)
                e.printStackTrace();
        }
    }

    /**
     * Prints whatever getWalletBalance returns through string concatenation, so a null result
     * shows as balance=null rather than as an error message.
     */
    private static void getWalletBalance()
    {
        List<String> wls = WalletRequestWorker.getWallets();
        System.out.println("select wallet:");
        for (int i = 0;i<wls.size();i++)
        {
            System.out.println(i+") "+wls.get(i));
        }
        System.out.println("wallet: ");
        try
        {
            String input = br.readLine();
            int n = -1;
            try {
                n = Integer.parseInt(input);

            }catch (Exception e)
            {

            }
            String wallet = input;
            if(n>=0 && n<wls.size())
                wallet = wls.get(n);
            System.out.println("balance="+WalletRequestWorker.getWalletBalance(wallet)+" of "+wallet);
        }
        catch (Exception e)
        {
            if(debug)
                e.printStackTrace();
        }
    }

    /**
     * The typed text is handed over unchanged. A null response means the import failed.
     */
    private static void importWallet()
    {
        System.out.println("wallet: ");
        try
        {
            String wallet = br.readLine();
            CreateWalletResponse done = WalletRequestWorker.importWallet(wallet);
            if(done!=null)
                System.out.println("wallet import done wallet="+wallet);
            else
                System.out.println("error import wallet");
        }
        catch (Exception e)
        {
            if(debug)

                e.printStackTrace();
        }
    }

    /**
     * Prints sender, receiver and amount for each transaction of the chosen wallet, or a notice
     * when the list is empty. Exceptions are shown only when debug is on.
     */
    private static void getWallettransactions()
    {
        List<String> wls = WalletRequestWorker.getWallets();
        System.out.println("select wallet:");
        for (int i = 0;i<wls.size();i++)
        {
            System.out.println(i+") "+wls.get(i));
        }
        System.out.println("wallet: ");
        try
        {
            String input = br.readLine();
            int n = -1;
            try {
                n = Integer.parseInt(input);

            }catch (Exception e)
            {

            }
            String wallet = input;
            if(n>=0 && n<wls.size())
                wallet = wls.get(n);
            List<TransactionResponse> transactions = WalletRequestWorker.getWalletTransactions(wallet);
            System.out.println("you transactions:");
            for (int i = 0;i<transactions.size();i++)
            {
                System.out.println(i+") from="+transactions.get(i).getSender()+" to="+transactions.get(i).getReceiver()+" count="+transactions.get(i).getAmount());
            }
            if(transactions.size()==0)
                System.out.println("you haven`t transactions");
        }
        catch (Exception e)
        {
            if(debug)
                e.printStackTrace();
        }
    }

    /**
     * Makes one transfer from the chosen sender. On success it prints the response's own text and
     * then a summary line.
     */
    private static void sendMoney()
    {
        List<String> wls = WalletRequestWorker.getWallets();
        System.out.println("select sender wallet:");
        for (int i = 0;i<wls.size();i++)
        {
            System.out.println(i+") "+wls.get(i));
        }
        System.out.println("wallet: ");
        try
        {
            String input = br.readLine();
            int n = -1;
            try {
                n = Integer.parseInt(input);

            }catch (Exception e)
            {

            }
            String sender = input;
            if(n>=0 && n<wls.size())
                sender = wls.get(n);

            System.out.println("write receiver (like /Z+Cb5q39bySjkXSDROXK6aEzU+0TzWJo/NRZ+gpHCc=): ");
            String receiver = br.readLine();
            System.out.println("count (integer): ");
            int count = 0;
            try {
                count = Integer.parseInt(br.readLine());
            }catch (Exception e)
            {

            }
            TransactionResponse done = WalletRequestWorker.createTransaction(sender,receiver,count);
            if(done!=null)
            {
                System.out.println(done.toString());
                System.out.println("you success send "+count+" to "+receiver+" from "+sender);
            }
            else
                System.out.println("error send money");
        }
        catch (Exception e)
        {
            if(debug)
                e.printStackTrace();
        }
    }
}
