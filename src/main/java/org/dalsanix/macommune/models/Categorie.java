package org.dalsanix.macommune.models;

/**
 * Modèle d'une catégorie (secteur, catégorie d'actualité, arrondissement ou année)
 */
public class Categorie extends Modele {
    private int id;
    private String name;

    public Categorie(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
