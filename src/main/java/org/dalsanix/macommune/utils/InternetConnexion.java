/*
 * Checks for an active network connection and shows a connection-failure dialog. The two static
 * methods are independent, so the caller decides when to show the dialog after a failed check.
 */
package org.dalsanix.macommune.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

public class InternetConnexion {
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case reads
        // as disconnected instead of throwing.
        return netInfo != null && netInfo.isConnected();
    }

    public static void erreur(Context context) {
        AlertDialog.Builder BoiteDeDialogue = new AlertDialog.Builder(context);
        BoiteDeDialogue
                .setTitle("La connexion a échoué")
                .setMessage("Impossible de se connecter. Vérifiez vos paramètres réseau.")
                .setPositiveButton("Recommencer", new DialogInterface.OnClickListener() {
                    // Each listener body is empty, so any of the three buttons only dismisses the
                    // dialog, and the caller is not told which one was pressed.
                    @Override
                    public void onClick(DialogInterface DI, int id) {
                    }
                })

                .setNegativeButton("Continuer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })

                .setNeutralButton("Quitter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog Boite = BoiteDeDialogue.create();
        Boite.show();
    }
}
