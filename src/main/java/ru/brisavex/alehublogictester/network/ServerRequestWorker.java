/*
 * Client calls to the backup and wallet server, each posting to Config.BASE_URL and
 * Config.BASE_PORT plus a path. getCode stores the returned code in Config.code, and startWallet,
 * uploadBackup and downloadBackup then send that code, so getCode must run first. Backups live
 * under Config.BASE_DIR in folders named by Config.id. downloadBackup sends the name and MD5 sum
 * of each file in the _bk folder and gets back a delete list followed by a zip. It unpacks the zip
 * into _bk1 and merges it into _bk, while uploadBackup zips _bk and sends it.
 */
package ru.brisavex.alehublogictester.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.zeroturnaround.zip.ZipUtil;

import ru.brisavex.alehublogictester.network.serverresponse.CodeResponse;
import ru.brisavex.alehublogictester.network.serverresponse.StatusResponse;
import ru.brisavex.alehublogictester.util.Hash;

public class ServerRequestWorker {

    /**
     * Returns null for any status other than 200; on 200 the parsed code is returned and also
     * replaces Config.code.
     */
    public static String getCode(String code) {
        BaseWalletRequest req = new BaseWalletRequest(code);
        StringResponse response = Sender.post(Config.BASE_URL + ":" + Config.BASE_PORT + "/getcode", new SendData(req.toJson())).toStringResponse();
        if (response.getCode() == 200) {
            System.out.println(response.getData());
            CodeResponse cr = CodeResponse.fromJson(response.getData());
            Config.code = cr.getCode();
            return cr.getCode();
        }
        return null;
    }

    /**
     * Sends the stored Config.code, not a parameter; false covers both a non-200 status and a
     * false status in the reply.
     */
    public static boolean startWallet() {
        BaseWalletRequest req = new BaseWalletRequest(Config.code);
        StringResponse response = Sender.post(Config.BASE_URL + ":" + Config.BASE_PORT + "/startwallet", new SendData(req.toJson())).toStringResponse();
        if (response.getCode() == 200) {
            System.out.println(response.getData());
            StatusResponse sr = StatusResponse.fromJson(response.getData());
            return sr.isStatus();
        }
        return false;
    }

    /**
     * Writes the rest of the download stream to <id>_tmp.zip, replacing any earlier file, then
     * closes the stream. Exceptions are printed and not rethrown, so downloadBackup goes on to
     * unzip whatever was written.
     */
    private static void saveBackup(InputStream is) {
        try {
            File save = new File(Config.BASE_DIR + Config.id + "_tmp.zip");
            byte[] b = new byte[1024];
            int r = -1;

            if (save.exists()) save.delete();

            System.out.println("avalible=" + is.available());

            FileOutputStream fos = new FileOutputStream(save);

            while ((r = is.read(b)) > -1) {
                fos.write(b, 0, r);
            }

            fos.flush();
            fos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private static void unzipBackup() {
        File zip = new File(Config.BASE_DIR + Config.id + "_tmp.zip");
        File backup = new File(Config.BASE_DIR + Config.id + "_bk1");
        // Files of an earlier download are removed, so only this download is merged.
        if (backup.exists()) for (File f : backup.listFiles()) f.delete();
        if (!backup.exists()) backup.mkdirs();

        ZipUtil.unpack(zip, backup);
    }

    /**
     * Applies a download to the _bk folder: each listed name is deleted first, then each entry of
     * _bk1 is copied over by name, so a file that is both listed and sent ends up present.
     */
    private static void mergeBackups(String[] delete) {
        File backup1 = new File(Config.BASE_DIR + Config.id + "_bk1");
        File backup = new File(Config.BASE_DIR + Config.id + "_bk");

        if (!backup.exists()) backup.mkdirs();

        for (String del : delete) {
            File d = new File(backup.getAbsolutePath() + "/" + del);
            // Names are joined to the folder path as sent, so a name such as ../x resolves outside
            // _bk and is skipped. An empty name resolves to _bk itself, which also fails the
            // check, so an empty delete list deletes nothing.
            if (isInsideDir(backup, d)) d.delete();
        }

        File[] b1f = backup1.listFiles();
        copyFileList(b1f, backup.getAbsolutePath());
    }

    private static boolean isInsideDir(File dir, File f) {
        try {
            // The separator is appended so that a sibling folder such as 1_bk2 does not pass as
            // inside 1_bk by a plain prefix match; canonical paths also resolve .. before the
            // comparison.
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFileList(File[] source, String dir) {
        File dr = new File(dir);
        dr.mkdirs();

        for (File f : source) {
            System.out.println(dr.getAbsolutePath() + "/" + f.getName());
            copyFile(f, new File(dr.getAbsolutePath() + "/" + f.getName()));
        }
    }

    /**
     * Copies f1 to f2 in 1024-byte chunks, replacing f2; any failure prints both paths and the
     * stack trace and returns without rethrowing.
     */
    private static void copyFile(File f1, File f2) {
        try {

            byte[] b = new byte[1024];

            InputStream is = new FileInputStream(f1);

            if (f2.exists()) f2.delete();

            OutputStream os = new FileOutputStream(f2);

            int r;

            while ((r = is.read(b, 0, 1024)) > -1) {
                os.write(b, 0, r);
            }

            os.flush();
            os.close();

            is.close();
        } catch (Exception e) {
            System.out.println(f1.getAbsoluteFile() + " === " + f2.getAbsolutePath());
            e.printStackTrace();

        }
    }

    /**
     * Reads one byte at a time and stops right after the first line break, so the bytes that
     * follow stay unread in the stream for saveBackup. The returned text keeps the line break; at
     * end of stream it is whatever was read, or empty if nothing was.
     */
    private static String readLine(InputStream is) throws IOException {
        String line = "";
        int b = -1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while ((b = is.read()) != -1) {
            baos.write(b);

            try {
                line = new String(baos.toByteArray(), "UTF-8");

                if (line.indexOf("\n") > -1) {
                    break;
                }
            } catch (Exception e) {

            }
        }

        return line;
    }

    /**
     * The body sent is a temp file named by the current time in milliseconds, holding Config.code,
     * a line break, then the zip of _bk. The temp file is deleted once Sender.post returns.
     */
    public static boolean uploadBackup() throws UnsupportedEncodingException, FileNotFoundException, IOException {
        File backupDir = new File(Config.BASE_DIR + Config.id + "_bk");
        File zipFile = new File(Config.BASE_DIR + Config.id + "_bk.zip");

        if (zipFile.exists()) zipFile.delete();

        ZipUtil.pack(backupDir, zipFile);

        byte[] code = (Config.code + "\n").getBytes("UTF-8");

        File freq = new File(Config.BASE_DIR + System.currentTimeMillis());

        FileOutputStream fos = new FileOutputStream(freq);
        fos.write(code, 0, code.length);

        byte[] b = new byte[1024];
        int r = -1;
        FileInputStream fis = new FileInputStream(zipFile);
        while ((r = fis.read(b)) > -1) {
            fos.write(b, 0, r);
        }

        fos.flush();
        fos.close();
        fis.close();

        SendData sd = new SendData(new FileInputStream(freq));

        InputStreamResponse isr = Sender.post(Config.BASE_URL + ":" + Config.BASE_PORT + "/uploadbackup", sd);
        freq.delete();

        if (isr.getCode() == 200) {
            StatusResponse sr = StatusResponse.fromJson(isr.toStringResponse().getData());

            return sr.isStatus();
        }

        return false;
    }

    public static void downloadBackup() throws Exception {
        File[] files = new File[0];

        try {
            files = new File(Config.BASE_DIR + Config.id + "_bk").listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing _bk folder makes listFiles return null, which becomes an empty array, so the
        // first download reports no files.
        if (files == null) files = new File[0];

        DownloadBackupRequest request = new DownloadBackupRequest(Config.code);

        for (File f : files) {
            DownloadBackupRequest.FileElement el = new DownloadBackupRequest.FileElement(f.getName());
            el.setMd5(Hash.md5OfFile(f.getAbsolutePath()));
            request.getFiles().add(el);
        }

        InputStreamResponse isr = Sender.post(Config.BASE_URL + ":" + Config.BASE_PORT + "/downloadbackup", new SendData(request.toJson()));

        // Must come before saveBackup: the response starts with a line of semicolon-separated
        // names to delete, and the zip follows on the same stream.
        String delete = readLine(isr.getInputStream());

        System.out.println("delete list=" + delete);

        saveBackup(isr.getInputStream());

        unzipBackup();

        // the line still ends with its line break, which is not part of the last file name
        mergeBackups(delete.trim().split(";"));
    }
}
