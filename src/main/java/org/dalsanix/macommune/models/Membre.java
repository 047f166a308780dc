/*
 * Holds one member's name, function, contact, mail, image, presentation and team as seven strings
 * set once by the constructor and only read through getters. No field is checked or formatted
 * here.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'un membre de l'équipe municipale
 */
public class Membre extends Modele {
    private String nom;
    private String fonction;
    /**
     * Contact and mail are free text; nothing here checks their form.
     */
    private String contact;
    private String mail;
    private String image;
    private String presentation;
    private String equipe;

    public Membre(String nom, String fonction, String contact, String mail, String image, String presentation, String equipe) {
        this.nom = nom;
        this.fonction = fonction;
        this.contact = contact;
        this.mail = mail;
        this.image = image;
        this.presentation = presentation;
        this.equipe = equipe;
    }

    public String getNom() {
        return nom;
    }

    public String getFonction() {
        return fonction;
    }

    public String getContact() {
        return contact;
    }

    public String getMail() {
        return mail;
    }

    public String getImage() {
        return image;
    }

    public String getPresentation() {
        return presentation;
    }

    public String getEquipe() {
        return equipe;
    }
}
