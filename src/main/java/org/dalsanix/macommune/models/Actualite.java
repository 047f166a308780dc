/*
 * Holds one news item's title, body, two date strings, image and name, plus an int category id,
 * all set once by the constructor and exposed through getters.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'une actualité de la commune
 */
public class Actualite extends Modele {
    private String title;
    private String body;
    /**
     * Both dates are plain strings; this class neither parses nor compares them.
     */
    private String date;
    private String dateModification;
    private String image;
    private String name;
    /**
     * An int, so it cannot be null.
     */
    private int idcat;

    public Actualite(String title, String body, String date, String dateModification, String image, String name, int idcat) {
        this.title = title;
        this.body = body;
        this.date = date;
        this.dateModification = dateModification;
        this.image = image;
        this.name = name;
        this.idcat = idcat;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getDateModification() {
        return dateModification;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getIdcat() {
        return idcat;
    }
}
