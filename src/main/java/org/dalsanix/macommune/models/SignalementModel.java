/*
 * Holds one report's message, type, date and image with the answer text and its date, all strings
 * set once by the constructor. Every getter returns its field as stored, except getImage, which
 * substitutes a value for null.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'un signalement et de sa réponse
 */
public class SignalementModel extends Modele {
    private String message;
    private String type;
    private String date;
    private String image;
    /**
     * A plain string with no default, so callers must handle null here themselves.
     */
    private String reponse;
    private String dateReponse;

    public SignalementModel(String message, String type, String date, String image, String reponse, String dateReponse) {
        this.message = message;
        this.type = type;
        this.date = date;
        this.image = image;
        this.reponse = reponse;
        this.dateReponse = dateReponse;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    /**
     * Jamais null : renvoie "" quand le signalement n'a pas d'image.
     */
    public String getImage() {
        return image == null ? "" : image;
    }

    public String getReponse() {
        return reponse;
    }

    public String getDateReponse() {
        return dateReponse;
    }
}
