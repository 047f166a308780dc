/*
 * Holds one comment's text, the author's nom and prenom, and a date, all as strings set once by
 * the constructor.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'un commentaire
 */
public class Comment extends Modele {
    private String commentaire;
    private String nom;
    private String prenom;
    /**
     * The text as the producer wrote it; DetailsSession writes dd/MM/yyyy HH:mm:ss.
     */
    private String date;

    public Comment(String commentaire, String nom, String prenom, String date) {
        this.commentaire = commentaire;
        this.nom = nom;
        this.prenom = prenom;
        this.date = date;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getDate() {
        return date;
    }
}
