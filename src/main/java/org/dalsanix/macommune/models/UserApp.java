/*
 * Holds the app user's int id, nom, prenom, commune and commune logo, set once by the constructor
 * and read through getters.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle de l'utilisateur de l'application
 */
public class UserApp extends Modele {
    private int id;
    private String nom;
    private String prenom;
    /**
     * Kept as a String, while Commune.getId is an int, so comparing the two needs a conversion.
     */
    private String commune;
    private String logoCommune;

    public UserApp(int id, String nom, String prenom, String commune, String logoCommune) {
        this.id = id;
        this.nom = nom;
        this.prenom = prenom;
        this.commune = commune;
        this.logoCommune = logoCommune;
    }

    public int getId() {
        return id;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getCommune() {
        return commune;
    }

    public String getLogoCommune() {
        return logoCommune;
    }
}
