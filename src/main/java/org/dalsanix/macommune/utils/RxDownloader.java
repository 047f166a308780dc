/*
 * Downloads a URL into the app's own external Downloads folder and emits the saved file's absolute
 * path through an RxJava Observable. getInstance lazily builds one shared instance that holds only
 * the application context. download wraps the blocking save in fromCallable, runs it on the io
 * scheduler and delivers the path or error on the main thread. save checks the HTTP status before
 * touching storage, copies the body in 4 KB chunks, and disconnects in a finally block on every
 * path.
 */
package org.dalsanix.macommune.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Télécharge un fichier dans le dossier de téléchargement propre à l'application, qui ne demande
 * aucune permission, et émet le chemin du fichier sauvegardé.
 */
public class RxDownloader {

    /**
     * Built by the first getInstance call; later calls ignore the context they pass.
     */
    private static RxDownloader instance;
    private Context context;

    private RxDownloader(Context context) {
        // Keeping the application context means an Activity passed in is not held by the
        // singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads making the first call at once cannot build two instances.
     */
    public static synchronized RxDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new RxDownloader(context);
        }
        return instance;
    }

    /**
     * Le téléchargement se fait sur Schedulers.io() et le résultat arrive sur le thread principal.
     * Une réponse autre que 200 donne onError avec une IOException.
     */
    public Observable<String> download(final String url, final String filename) {
        // Nothing is fetched until subscription, and each subscription runs a new download; an
        // IOException thrown by save reaches onError.
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return save(url, filename);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private String save(String url, String filename) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as a 404 or a redirect, fails here before a file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Returns null when shared storage is unavailable, reported as an IOException.
            File dossier = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dossier == null) {
                throw new IOException("Stockage indisponible");
            }
            dossier.mkdirs();
            // The filename is joined to the folder as given, and an existing file of that name is
            // overwritten.
            File fichier = new File(dossier, filename);
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(fichier);
            try {
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 at the end of the body, and a chunk can be shorter than 4096, so
                // only count bytes are written.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
                input.close();
            }
            return fichier.getAbsolutePath();
        } finally {
            connection.disconnect();
        }
    }
}
