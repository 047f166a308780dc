/*
 * Registers a new user of the app, then moves to the main screen. On create it jumps to
 * MainActivity if the first launch is already recorded, sends the stored FCM token, fills a
 * commune spinner from the saved list and fetches a fresh one in the background. A click checks
 * the three fields and the spinner, then register posts the data. On success GetUserTask looks the
 * user up by phone number, saves the user's details through MyPrefsManager and clears the
 * first-launch flag, so later launches go straight to MainActivity.
 */
package org.dalsanix.macommune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.dalsanix.macommune.api.CommuneService;
import org.dalsanix.macommune.api.Fcm_tokenAPI;
import org.dalsanix.macommune.api.UserService;
import org.dalsanix.macommune.models.Commune;
import org.dalsanix.macommune.models.UserApp;
import org.dalsanix.macommune.utils.Datas;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Enregistrement extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Base URL from the ENDPOINT string resource; onCreate sets it, and each RestAdapter built
     * here uses it.
     */
    String ENDPOINT = null;
    private EditText nom;
    private EditText prenom;
    private EditText numero;
    private Spinner spinner;

    private ProgressBar progressBar;

    Datas datas;
    String app_server_url;

    /**
     * Trimmed form values taken at click time; register sends them, and GetUserTask reuses
     * et_numero for the lookup and for the saved user info.
     */
    String et_nom;
    String et_prenom;
    String et_numero;

    String new_id_commune;
    String new_nom_commune;

    /**
     * Id of the selected commune as text, kept current by the spinner listener; register sends it
     * and it is saved with the user info.
     */
    String scommunes;
    ArrayList<Commune> listCommunes;

    /**
     * Preference manager that holds the first-launch flag and receives the user's details once
     * registration succeeds.
     */
    private MyPrefsManager intromanager;

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());

        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        datas = new Datas(ENDPOINT, this);

        app_server_url = ENDPOINT + "/fcm_insert.php";

        intromanager = new MyPrefsManager(this);
        // After a successful registration has set the flag to false, each later launch starts
        // MainActivity and finishes this screen.
        if (!MyPrefsManager.isFirstTimeLaunch()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // Sent on each creation, before the layout is set; it reads only preferences, so it needs
        // none of the views.
        token();
        setContentView(R.layout.activity_enregistrement);

        nom = (EditText) findViewById(R.id.nom);
        prenom = (EditText) findViewById(R.id.prenom);
        numero = (EditText) findViewById(R.id.numero);

        spinner = (Spinner) findViewById(R.id.spinner);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Button buttonRegister = (Button) findViewById(R.id.enregistrement);

        buttonRegister.setOnClickListener(this);

        try {
            ArrayAdapter<Commune> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);

            // The fetch is asynchronous. The spinner below is filled from the list saved on an
            // earlier run; only when there is none does it take the fetched list.
            allCommunes();
            listCommunes = MyPrefsManager.listeCommunes(this);

            // Placeholder at position 0, which textVide treats as no commune chosen.
            adapter.add(new Commune(0, "Choisissez votre commune", null, null));

            for (int i = 0; i < listCommunes.size(); i++) {
                adapter.add(listCommunes.get(i));
            }
            spinner.setAdapter(adapter);
            spinner.setSelection(0);

            // Each selection, the placeholder included, overwrites scommunes and new_nom_commune
            // from the chosen Commune.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    Commune c = (Commune) parent.getSelectedItem();
                    scommunes = String.valueOf(c.getId());
                    new_nom_commune = c.getName();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        // textVide runs first and marks every empty field; the && skips the format check until
        // none is empty, so the phone error appears only on a filled field.
        if (!textVide() && isNumeroValid()) {
            progressBar.setVisibility(View.VISIBLE);

            // The checks ran on the trimmed text too. The last name is stored upper-cased.
            et_nom = nom.getText().toString().trim().toUpperCase();
            et_prenom = prenom.getText().toString().trim();
            et_numero = numero.getText().toString().trim();
            register();
        }
    }

    /**
     * Returns true when any field is blank after trimming or the spinner still shows the
     * placeholder. It sets an error on each empty field instead of stopping at the first.
     */
    public boolean textVide() {
        boolean vide = false;

        if (TextUtils.isEmpty(nom.getText().toString().trim())) {
            nom.setError("Veuillez entrer votre nom");
            vide = true;
        }
        if (TextUtils.isEmpty(prenom.getText().toString().trim())) {
            prenom.setError("Veuillez entrer votre prenom");
            vide = true;
        }
        if (TextUtils.isEmpty(numero.getText().toString().trim())) {
            numero.setError("Veuillez entrer votre numero");
            vide = true;
        }
        // ArrayAdapter uses the position as the item id, so id 0 is the placeholder row.
        if (spinner.getSelectedItemId() == 0) {
            Toast.makeText(Enregistrement.this, "Veuillez choisir votre commune", Toast.LENGTH_LONG).show();
            vide = true;
        }
        return vide;
    }

    /**
     * The number, without surrounding spaces, must be exactly 8 digits.
     */
    private boolean isNumeroValid() {
        // For example " 12345678 " passes after trimming, while "1234567" or "+1234567" fails and
        // puts the error on the field.
        boolean valide;
        if (numero.getText().toString().trim().matches("[0-9]{8}")) {
            valide = true;
        } else {
            valide = false;
            numero.setError("Téléphone invalide");
        }
        return valide;
    }

    private void register() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        UserService api = adapter.create(UserService.class);

        // Asynchronous call; the progress bar shown by onClick is hidden only in
        // GetUserTask.onPostExecute.
        api.register(et_nom, et_prenom, et_numero, scommunes,
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        BufferedReader reader = null;
                        String output = "";
                        try {
                            reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                            // Only the first line of the reply body is read and shown as the toast
                            // text; if reading fails, the toast is empty.
                            output = reader.readLine();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(Enregistrement.this, output, Toast.LENGTH_LONG).show();

                        // GetUserTask parses this number with Integer.valueOf. Eight digits always
                        // fit in an int (at most 99999999).
                        new GetUserTask().execute(et_numero);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(Enregistrement.this, "Une erreur est survenue.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the FCM token stored under FCM_TOKEN in the FCM_PREF file, or an empty string when
     * none is stored. The first line of the reply is read and dropped, and a failure is ignored.
     */
    private void token() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        Fcm_tokenAPI api = adapter.create(Fcm_tokenAPI.class);
        SharedPreferences sharedPreferences =
                getApplicationContext().getSharedPreferences(getString(R.string.FCM_PREF), MODE_PRIVATE);

        String token = sharedPreferences.getString(getString(R.string.FCM_TOKEN), "");


        api.send_fcm_token(token,
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                            reader.readLine();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Fetches the commune list. Each success overwrites the saved copy, and the spinner starts
     * from that copy on the next run.
     */
    private void allCommunes() {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        CommuneService api = restAdapter.create(CommuneService.class);
        api.listCommunes(new Callback<ArrayList<Commune>>() {
            @Override
            public void success(ArrayList<Commune> listeCommunes, Response response) {

                MyPrefsManager.saveSharedPreferencesCommunes(listeCommunes, Enregistrement.this);
                // With no list saved earlier the spinner holds only its placeholder; it takes this
                // one.
                if (spinner.getCount() <= 1 && listeCommunes != null)
                    ((ArrayAdapter<Commune>) spinner.getAdapter()).addAll(listeCommunes);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(Enregistrement.this, "Problème de connexion", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Looks the registered user up by phone number off the main thread with a synchronous Retrofit
     * call, then completes registration on the main thread.
     */
    private class GetUserTask extends AsyncTask<String, Void, ArrayList<UserApp>> {

        @Override
        protected ArrayList<UserApp> doInBackground(String... params) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();

            UserService userService = adapter.create(UserService.class);

            try {
                // A RetrofitError becomes null, which onPostExecute treats as a failure.
                return userService.getUser(Integer.valueOf(params[0]));
            } catch (RetrofitError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<UserApp> userApp) {
            super.onPostExecute(userApp);

            progressBar.setVisibility(View.GONE);

            // A failed lookup, or a reply without the user (the registration was refused), keeps
            // this screen so the input can be corrected. Otherwise only the first user is used.
            if (userApp == null || userApp.isEmpty()) {
                Toast.makeText(Enregistrement.this, "Une erreur est survenue.", Toast.LENGTH_LONG).show();
                return;
            }
            // Stores the server's id, names, commune and logo, together with the commune id chosen
            // here and the entered number.
            intromanager.setUserInfo(userApp.get(0).getId(), userApp.get(0).getNom(),
                    userApp.get(0).getPrenom(), userApp.get(0).getCommune(),
                    userApp.get(0).getLogoCommune(), scommunes, et_numero);

            // Clearing the flag after the details are saved makes the next onCreate skip this
            // screen.
            intromanager.setFirstTimeLaunch(false);
            startActivity(new Intent(Enregistrement.this, MainActivity.class));
            finish();
        }
    }
}
