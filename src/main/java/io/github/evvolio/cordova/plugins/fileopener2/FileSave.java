/*
 * Downloads a URL's content into a file inside a given directory and reports the outcome to an
 * optional listener. downloadSmallFile picks the file name, checks that the name stays inside the
 * directory, then either returns an existing file or deletes it before downloading. Before the
 * HTTP connection opens, the URL's last path segment is percent-encoded. Only a 200 response is
 * copied to disk. On any exception the file written so far is deleted and the listener gets the
 * error.
 */
package io.github.evvolio.cordova.plugins.fileopener2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * file downloaded
 */
public class FileSave {
    /**
     * small file download
     *
     * @param fileUrl         fileUrl
     * @param saveFileDir     saveFileDir
     * @param fileName        fileName
     * @param ifExistsThenDel ifExistsThenDel
     * @param listener        listener
     * @return File
     */
    public File downloadSmallFile(String fileUrl, File saveFileDir, String fileName, boolean ifExistsThenDel, FileDownLoadListener listener) {
        File savedFile = null;
        try {
            File cacheFile;
            String cacheFilePath;
            // A missing or read-only directory returns null, and the listener is not called.
            if (saveFileDir.exists() && saveFileDir.canWrite()) {
                fileName = getFileName(fileName);
                cacheFilePath = saveFileDir.getAbsolutePath() + File.separator + fileName;
                cacheFile = new File(cacheFilePath);
                // Canonical paths resolve "..", so a name like "../x" is rejected here before
                // anything is written.
                if (!isInsideDir(saveFileDir, cacheFile)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                savedFile = cacheFile;
                if (cacheFile.exists()) {
                    if (ifExistsThenDel) {
                        cacheFile.delete();
                    } else {
                        // An existing file is kept as it is, with no download and no listener
                        // call.
                        return cacheFile;
                    }
                }
            } else {
                return savedFile;
            }

            // Null when the server answers with anything other than 200.
            InputStream inputStream = getInputStreamFromUrl(getValidUrl(fileUrl));
            if (inputStream != null) {
                // Both streams are closed, each even if the other's close throws, and the
                // download's stream also when the file can't be opened.
                try (inputStream; OutputStream fileOutputStream = new FileOutputStream(cacheFile)) {
                    byte[] buf = new byte[4096];
                    int nByteCnt;
                    // read returns -1 at end of stream; each chunk writes only the nByteCnt bytes
                    // actually read.
                    while ((nByteCnt = inputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, nByteCnt);
                    }
                    fileOutputStream.flush();
                }
                if (listener != null) {
                    listener.completed(cacheFilePath);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Once savedFile is set, a kept file has already been returned and a replaced one
            // deleted, so this drops only what this call wrote.
            if (savedFile != null) {
                savedFile.delete();
            }
            if (listener != null) {
                // getMessage may be null, so listeners should also check the throwable.
                listener.error(e.getMessage(), e);
            }
        }
        return savedFile;
    }

    private boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/dl2/x" from matching a base of
        // "/data/dl".
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private String getFileName(String fileName) {
        // A name over 20 characters that has a dot becomes 32 hex characters plus the text from
        // the last dot, e.g. "a-very-long-report-name.pdf" becomes "<hex>.pdf". Shorter names and
        // names without a dot are kept.
        if (fileName.length() > 20 && fileName.contains(".")) {
            String suffix = fileName.substring(fileName.lastIndexOf("."));
            return UUID.randomUUID().toString().replace("-", "").toLowerCase() + suffix;
        }
        return fileName;
    }

    private String getValidUrl(String url) {
        try {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("?"));
            String newFileName = URLEncoder.encode(fileName, "utf-8")
                    .replace("+", "%20")
                    .replace("%28", "(")
                    .replace("%28", "(")
                    .replace("%29", ")");
            url = url.replace(fileName, newFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    // handle file from network.
    private InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException, URISyntaxException {
        // The cast needs an http or https URL. Any other scheme throws ClassCastException, which
        // the caller's catch handles.
        HttpURLConnection urlConn = (HttpURLConnection) new URL(urlStr).openConnection();
        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return urlConn.getInputStream();
        }
        urlConn.disconnect();
        return null;
    }
}
