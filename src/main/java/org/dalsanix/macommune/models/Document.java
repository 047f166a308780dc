/*
 * Holds one document's title, body, file and date as strings set once by the constructor.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'un document de la commune
 */
public class Document extends Modele {
    private String title;
    private String body;
    private String file;
    /**
     * Documents filters by a prefix of this text, so only dates that start with the year match the
     * year filter.
     */
    private String date;

    public Document(String title, String body, String file, String date) {
        this.title = title;
        this.body = body;
        this.file = file;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getFile() {
        return file;
    }

    public String getDate() {
        return date;
    }
}
