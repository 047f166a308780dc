/*
 * Holds a name, a contact and one more piece of information, all set once in the constructor and
 * readable only through getters, as there are no setters.
 */
package org.dalsanix.macommune.models;

/**
 * C'est le modèle associé aux informations utiles
 */
public class InfosUtiles extends Modele {
    private String nom;
    private String contact;
    private String autre_info;

    public InfosUtiles(String nom, String contact, String autre_info) {
        this.nom = nom;
        this.contact = contact;
        this.autre_info = autre_info;
    }

    public String getNom() {
        return nom;
    }

    public String getContact() {
        return contact;
    }

    public String getAutre_info() {
        return autre_info;
    }
}
