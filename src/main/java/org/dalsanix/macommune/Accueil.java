/*
 * Shows the mayor's message for the user's commune: photo, name, speech text and date, all taken
 * from the first entry of a MotMaire list. On creation pardefaut reads the list kept through
 * MyPrefsManager and shows it. Only when that stored list is empty does pardefaut call infoMaire
 * to fetch from the server at ENDPOINT. A successful reply is saved back through MyPrefsManager
 * before it is shown, so later openings can display it without a request, while onRestart always
 * fetches again. Tapping the photo opens a dialog showing the same drawable.
 */
package org.dalsanix.macommune;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.dalsanix.macommune.api.InfosMaireService;
import org.dalsanix.macommune.models.MotMaire;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Accueil extends AppCompatActivity {
    private ImageView imageView;
    private TextView textViewHead, textViewDesc, textViewDate;
    private ProgressBar progressBar;
    MyPrefsManager user;
    ArrayList<MotMaire> maireItem;
    String imageUrl;
    /**
     * Stays null until onCreate reads it from resources, so infoMaire must not run earlier, since
     * this becomes the Retrofit base URL.
     */
    String ENDPOINT = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_acceuil);

        setTitle(new MyPrefsManager(this).getUserNomCommune());
        user = new MyPrefsManager(this);
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        //Initialize the ImageView and  TextView objects
        imageView = (ImageView) findViewById(R.id.imageView);
        textViewHead = (TextView) findViewById(R.id.textViewHead);
        textViewDesc = (TextView) findViewById(R.id.textViewDesc);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //lien de l'image de profil du maire
        imageUrl = getResources().getString(R.string.IMAGES_ENDPOINT)+"images/maires_images/";

        // Runs only after every view lookup and imageUrl are set, because pardefaut writes to them
        // or starts a request whose callback does.
        pardefaut();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(Accueil.this);
                dialog.setContentView(R.layout.custom_image_dialog);
                ImageView dialog_imageView = (ImageView) dialog.findViewById(R.id.imageView);
                // Reuses the drawable already in the header image, so the dialog downloads
                // nothing; if Picasso has not finished loading, it shows whatever the view holds
                // at that moment.
                dialog_imageView.setImageDrawable(imageView.getDrawable());
                dialog.show();
            }
        });
    }

    /**
     * The request is asynchronous; with Retrofit 1 on Android, success or failure is delivered on
     * the main thread, which is why the callbacks can touch views directly.
     */
    public void infoMaire(String id) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        InfosMaireService api = restAdapter.create(InfosMaireService.class);

        api.infoMaire(id, new Callback<ArrayList<MotMaire>>() {
           @Override
            public void success(ArrayList<MotMaire> maireItem, Response response) {
                progressBar.setVisibility(View.GONE);
                // Saved before the null and empty checks, so an empty or null reply also replaces
                // what was stored.
                MyPrefsManager.saveSharedPreferencesMaire(maireItem, Accueil.this);
                if (maireItem != null) {
                    if (maireItem.size() <= 0) {
                        textViewDesc.setText("Aucune info disponible");
                    } else {
                        // Only the first element is displayed, and any further entries in the
                        // reply are ignored.
                        if(maireItem.get(0).getImage()!=null)
                            Picasso.with(Accueil.this).load(imageUrl+maireItem.get(0).getImage()).into(imageView);
                        textViewHead.setText(maireItem.get(0).getName());
                        textViewDesc.setText(maireItem.get(0).getDiscours());
                        textViewDate.setText(maireItem.get(0).getDate());
                    }
                } else {
                    textViewDesc.setText("Aucune info disponible");
                }
           }

           @Override
           public void failure(RetrofitError error) {
                // pardefaut() would fetch again for an empty cache, so that case only shows the
                // "no info" text.
                ArrayList<MotMaire> cache = MyPrefsManager.listMairesFromSharedPref(Accueil.this);
                // A null stored list goes on to pardefaut, which shows the "no info" text, while a
                // non-empty one is shown again from storage.
                if (cache != null && cache.size() <= 0) {
                    progressBar.setVisibility(View.GONE);
                    textViewDesc.setText("Aucune info disponible");
                } else {
                    pardefaut();
                }
           }
         }
        );
    }

    /**
     * Shows the stored list without any request when it has entries, fetches through infoMaire
     * when it is empty, and shows the "no info" text when it is null.
     */
    public void pardefaut() {
        progressBar.setVisibility(View.GONE);
        maireItem = MyPrefsManager.listMairesFromSharedPref(this);
        if (maireItem != null) {
            if (maireItem.size() <= 0) {
                infoMaire(MyPrefsManager.getUserCommune());
            } else {
                if(maireItem.get(0).getImage()!=null)
                    Picasso.with(this).load(imageUrl+maireItem.get(0).getImage()).into(imageView);
                textViewHead.setText(maireItem.get(0).getName());
                textViewDesc.setText(maireItem.get(0).getDiscours());
                textViewDate.setText(maireItem.get(0).getDate());
            }
        }else {
            textViewDesc.setText("Aucune info disponible");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fetches on every return to the activity, so the text is refreshed even when a stored
        // copy exists.
        infoMaire(MyPrefsManager.getUserCommune());
    }
}
