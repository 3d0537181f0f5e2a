/*
 * Runs an HTTP server on the device so a browser on the same network can load the upload page and
 * send text files to the bookshelf. start and stop share the static server and isRunning fields
 * under the class lock, so a second start while running creates no second server. stop clears the
 * flag even when no server exists. Each request reaches Server.serve: a GET reads the asset for
 * its URI, and a POST goes to upload, which copies the parsed temporary file into the "wifi"
 * storage directory, adds it to the shelf and posts an EventBus notice with the file's name.
 */
package com.nornenix.ebook.app.wifi;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.filepicker.ExtensionFileFilter;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The Wi-Fi transfer: an HTTP server on the device (NanoHTTPD) at ServerConfig's port. A GET
 * serves the upload page from assets/uploader ("/" is its index.html); a POST of a form with a
 * .txt in its field "file" stores the file, puts it on the shelf as a local book and posts
 * WIFI_TRANSFER_FILE_KEY with the file's name.
 */
public class WifiTransferServer {
    /**
     * Set only after start returns without throwing; a failed start leaves it false so a later
     * call tries again.
     */
    public static boolean isRunning;
    private static NanoHTTPD server;

    public static synchronized void start() {
        if (isRunning) {
            return;
        }
        try {
            server = new Server();
            // NanoHTTPD's start(timeout, true) runs the listener on a daemon thread; an exception
            // from binding the port is printed and swallowed below.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            isRunning = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // Cleared even when there was no server to stop.
        isRunning = false;
    }

    private static class Server extends NanoHTTPD {
        Server() {
            super(ServerConfig.getPort());
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (Method.POST.equals(session.getMethod())) {
                return upload(session);
            }
            // "/" maps to "/index.html"; any other URI, e.g. "/app.js", is looked up as given.
            String path = "/".equals(session.getUri()) ? "/index.html" : session.getUri();
            byte[] page = FileUtils.readAssetBytes(path);
            // A null from the asset reader means there is no such asset.
            if (page == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            // The MIME type comes from the path's extension, e.g. text/html for "/index.html",
            // with UTF-8 added.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path) + "; charset=utf-8",
                    new ByteArrayInputStream(page), page.length);
        }

        private Response upload(IHTTPSession session) {
            try {
                // A browser names no charset for a form's parts; its file names are UTF-8.
                String type = session.getHeaders().get("content-type");
                // A charset the client already sent is kept; otherwise "multipart/form-data;
                // boundary=x" becomes "...; boundary=x; charset=UTF-8" before parseBody reads it.
                if (type != null && !type.contains("charset")) {
                    session.getHeaders().put("content-type", type + "; charset=UTF-8");
                }
                Map<String, String> files = new HashMap<>();
                // parseBody writes each uploaded part to a temporary file and maps the field name
                // to its path; the file field's own file name goes into the params.
                session.parseBody(files);
                String temp = files.get("file");
                String name = session.getParms().get("file");
                // A request without a "file" field is rejected before anything is written.
                if (temp == null || name == null) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no file");
                }
                // new File(name).getName() keeps only the last path segment, so "a/b/c.txt" is
                // stored as "c.txt".
                File book = new File(StoragePaths.getInstance().getDirectory("wifi"), new File(name).getName());
                // The extension is checked on the destination file, so a rejected upload is never
                // copied.
                if (!new ExtensionFileFilter(new String[]{"txt"}).accept(book)) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "txt only");
                }
                FileUtils.copyFile(new File(temp), book);
                new CollectRepository().addToShelf(AppContext.getInstance(), ImportFileActivity.newLocalBook(book));
                ParamHolder holder = new ParamHolder();
                // Listeners pick this notice out by its name; the value is the stored file name.
                holder.setName("WIFI_TRANSFER_FILE_KEY");
                holder.setValue(book.getName());
                EventBus.getDefault().post(holder);
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT + "; charset=utf-8",
                        book.getName() + ResourceUtils.getString(AppContext.getInstance(), R.string.add_bookshlef_txt));
            } catch (Exception e) {
                // Any failure in parsing, copying or adding to the shelf becomes a 500 whose body
                // is the exception's text.
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
        }
    }
}
