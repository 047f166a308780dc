/*
 * Holds a commune's int id, name, info text and logo, set once by the constructor.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'une commune
 */
public class Commune extends Modele {
    private int id;
    private String name;
    private String infos;
    private String logo;

    public Commune(int id, String name, String infos, String logo) {
        this.id = id;
        this.name = name;
        this.infos = infos;
        this.logo = logo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfos() {
        return infos;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Les spinners affichent le nom de la commune.
     */
    @Override
    public String toString() {
        // There is no null check, so a Commune built with a null name returns null here.
        return name;
    }
}
