/*
 * Holds the body of a backup download as a Gson-serialised object: callers add one FileElement per
 * file to the list from getFiles and set its MD5 before calling toJson.
 */
package ru.brisavex.alehublogictester.network;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of "/downloadbackup": the code and the name and MD5 of every local backup file.
 */
public class DownloadBackupRequest
{
    private String code;
    private List<FileElement> files = new ArrayList<>();

    public DownloadBackupRequest(String code)
    {
        this.code = code;
    }

    public List<FileElement> getFiles() {
        return files;
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }

    public static class FileElement
    {
        private String name;
        /**
         * Gson leaves this key out of the JSON while it is still null.
         */
        private String md5;

        public FileElement(String name)
        {
            this.name = name;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }
}
