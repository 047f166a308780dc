/*
 * Holds a mayor's speech: a name, the text, an image reference and a date string. The date is kept
 * exactly as received and is reformatted only when read through getDate.
 */
package org.dalsanix.macommune.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Modèle concernant les discours de bienvenue du maire
 */
public class MotMaire extends Modele {
    private String name;
    private String discours;
    private String image;
    private String date;

    /**
     * Parses the stored "yyyy-MM-dd HH:mm:ss" text and returns the day alone as "dd/MM/yyyy", for
     * example "2019-03-05 14:30:00" gives "05/03/2019"; the time part is dropped.
     */
    public String getDate() {
        Date date= null;
        try {
            date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).parse(this.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(date);
    }

    /**
     * Stores the string as is; getDate expects it in the same "yyyy-MM-dd HH:mm:ss" form the
     * constructor receives.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public MotMaire(String name, String discours, String image, String date) {
        this.name = name;
        this.discours = discours;
        this.image = image;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiscours() {
        return discours;
    }

    public void setDiscours(String discours) {
        this.discours = discours;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
