/*
 * Holds one council session's id, title, body, file name, file size and two dates, all as strings
 * set once by the constructor.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'une session communale
 */
public class Session extends Modele {
    /**
     * A String; DetailsSession receives it through extras and parses it to an int only when
     * posting a comment.
     */
    private String id;
    private String title;
    private String body;
    /**
     * A null file makes DetailsSession hide both the file name and its download button.
     */
    private String file;
    private String fileSize;
    private String date;
    private String dateModification;

    public Session(String id, String title, String body, String file, String fileSize, String date, String dateModification) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.file = file;
        this.fileSize = fileSize;
        this.date = date;
        this.dateModification = dateModification;
    }

    public String getId() {
        return id;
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

    public String getFileSize() {
        return fileSize;
    }

    public String getDate() {
        return date;
    }

    public String getDateModification() {
        return dateModification;
    }
}
