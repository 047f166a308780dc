package org.dalsanix.macommune.models;

/**
 * Ce modèle est associé aux votes (like et dislike) sur un commentaire.
 */
public class Vote extends Comment {
    /**
     * Reuses Comment's fields as they are and adds no state of its own.
     */
    public Vote(String commentaire, String nom, String prenom, String date) {
        super(commentaire, nom, prenom, date);
    }
}
