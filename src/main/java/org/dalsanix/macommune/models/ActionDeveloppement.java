/*
 * Holds one development action as twelve String fields and three int fields. The constructor sets
 * every field, and the getters only read them; the class has no setters. Budget, dates and other
 * values are kept as raw text, with no parsing or checks.
 */
package org.dalsanix.macommune.models;

/**
 * Modèle d'une action de développement
 */
public class ActionDeveloppement extends Modele {
    private String id;
    private String title;
    private String description;
    /**
     * Kept as text, so any arithmetic on it needs parsing first.
     */
    private String budget;
    private String localisation;
    private String exercice;
    private String sourcefinancement;
    /**
     * A plain string; this class imposes no date format.
     */
    private String date_suivi;
    private String image;
    private String name;
    private String date;
    private String avancement;
    /**
     * These three are ints, so unlike the String fields they can never be null.
     */
    private int idcat;
    private int idArr;
    private int nbreLikes;

    /**
     * The arguments are positional: twelve Strings, then three ints. Swapping two adjacent String
     * arguments still compiles but stores values in the wrong fields.
     */
    public ActionDeveloppement(String id, String title, String description, String budget, String localisation, String exercice, String sourcefinancement, String date_suivi, String image, String name, String date, String avancement, int idcat, int idArr, int nbreLikes) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.budget = budget;
        this.localisation = localisation;
        this.exercice = exercice;
        this.sourcefinancement = sourcefinancement;
        this.date_suivi = date_suivi;
        this.image = image;
        this.name = name;
        this.date = date;
        this.avancement = avancement;
        this.idcat = idcat;
        this.idArr = idArr;
        this.nbreLikes = nbreLikes;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBudget() {
        return budget;
    }

    public String getLocalisation() {
        return localisation;
    }

    public String getExercice() {
        return exercice;
    }

    public String getSourcefinancement() {
        return sourcefinancement;
    }

    public String getDate_suivi() {
        return date_suivi;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getAvancement() {
        return avancement;
    }

    public int getIdcat() {
        return idcat;
    }

    public int getIdArr() {
        return idArr;
    }

    public int getNbreLikes() {
        return nbreLikes;
    }
}
