package org.dalsanix.macommune.models;

/**
 * Cette classe sera héritée par tous les autres modèles
 */
public class Modele {
}
