/*
 * Lets the user file a report for their commune: a description, a type typed as free text and an
 * optional photo taken with the camera or picked from the gallery. A tap on the image button
 * offers both sources; from API level M (23) each first checks its runtime permission and, if
 * missing, requests it, and onRequestPermissionsResult opens the same source once granted.
 * onActivityResult keeps the returned picture in bitmap, and on submit imgToString turns it into
 * Base64 JPEG text that signalement posts with the user id, commune and a time-based file name. A
 * successful post shows the server's first reply line, opens AllSignalements and closes this
 * screen.
 */
package org.dalsanix.macommune;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.dalsanix.macommune.api.SignalementApi;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity handles the submit button itself; the two image sources use anonymous dialog
 * listeners.
 */
public class Signalement extends AppCompatActivity implements View.OnClickListener {
    private MyPrefsManager user;
    private EditText signalement_text, signalement_type;
    private Button signal_button;
    String ENDPOINT =null;
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
    String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    String READ_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Permission request codes, this one and IMAGE_REQUEST_CODE, are separate from the activity
     * request codes 1 and 1888 that onActivityResult checks.
     */
    private int camera_requestCode = 10;
    private String mRequestPermissions ="Nous demandons l'autorisation de la caméra et de la galerie car il est absolument nécessaire que l'application exécute ses fonctionnalités.\nVeuillez sélectionner \"Autorisation d'autorisation\" pour réessayer et \"Annuler\" pour quitter l'application.";
    private String mRequsetSettings ="Vous avez refusé l'autorisation de la caméra et de la galerie pour l'application. Comme il est absolument nécessaire pour l'application à effectuer, vous devez l'activer dans les paramètres de votre appareil.\nVeuillez sélectionner \"Accéder aux paramètres\" pour accéder aux paramètres de l'application sur votre appareil et \"Annuler\" pour quitter l'application.";
    private String mGrantPermissions ="Autoriser";
    private String mCancel  ="Annuler";
    private String mGoToSettings  ="Accéder aux paramètres";
    private String mPermissionRejectWarning = "Cannot Proceed Without Permissions explanation_permission_location_request We are requesting the location permission as it is necessary for the app to perform search functionality properly.\nPlease select \"Grant Permission\" to try again and \"Cancel \" to deny permission.";
    private int mDialogType;
    private int IMAGE_REQUEST_CODE = 12;
    private ImageView imageView;
    /**
     * Last picture returned by either source; while it is null, imgToString sends a placeholder
     * instead.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_signalement);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled( true );
        // Source of the user id sent with each report.
        user = new MyPrefsManager(this);
        signalement_text = (EditText)findViewById(R.id.signalement_text);
        signalement_type = (EditText) findViewById(R.id.signalement_type);
        signal_button = (Button)findViewById(R.id.signalement_button);
        ImageView imageButton = (ImageView)findViewById(R.id.btnImage);
        imageView = (ImageView)findViewById(R.id.imgSignalement);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button opens the gallery and the negative one the camera.
                AlertDialog.Builder BoiteDeDialogue = new AlertDialog.Builder(Signalement.this);
                BoiteDeDialogue.setTitle("Alerte").setMessage("Envoyez une photo")
                        .setPositiveButton("Galerie", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface DI, int id) {
                                // Runtime checks exist only from API level M (23); below it,
                                // permissions are granted at install, so the source opens
                                // directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(READ_EXTERNAL_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                                        selectImage();
                                    } else {
                                        String[] permissions = {READ_EXTERNAL_STORAGE_PERMISSION};
                                        // The answer arrives in onRequestPermissionsResult under
                                        // IMAGE_REQUEST_CODE, which opens the picker on grant.
                                        requestPermissions(permissions, IMAGE_REQUEST_CODE);
                                    }
                                } else selectImage();
                            }
                        }).setNegativeButton("Camera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                                camera();
                            } else {
                                String[] permissions = {CAMERA_PERMISSION};
                                // Answered under camera_requestCode, which opens the camera on
                                // grant.
                                requestPermissions(permissions, camera_requestCode);
                            }
                        } else camera();
                    }
                });
                AlertDialog Boite = BoiteDeDialogue.create();
                Boite.show();
            }
        });
        signal_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        if(v == signal_button){
            // Both fields must be non-empty, though whitespace alone passes; if either is empty,
            // the error text goes on the description field.
            if (!TextUtils.isEmpty(signalement_text.getText().toString()) && !TextUtils.isEmpty(signalement_type.getText().toString()))signalement();
            else signalement_text.setError("Faites une description de votre problème");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with nothing inflated, so no menu items appear; Up still works through the
        // action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    private void signalement(){
        try{
            Toast.makeText(this,"Envoi en cours...", Toast.LENGTH_LONG).show();
            Calendar c = Calendar.getInstance();
            // Hours, minutes and seconds only: a report sent at 14:05:09 gets the file name
            // sign_140509.
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.getDefault());
            String strDate = sdf.format(c.getTime());
            final String categorie = signalement_type.getText().toString();
            final String filename = "sign_"+strDate;
            // Either Base64 JPEG text or the literal word image when no picture was chosen.
            final String image = imgToString();
            final RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
            final SignalementApi api = adapter.create(SignalementApi.class);
            // Only the type is trimmed; the description is sent exactly as typed.
            api.signaler(signalement_text.getText().toString(), user.getUserId(), image, categorie.trim(), MyPrefsManager.getUserCommune(), filename,  new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    BufferedReader reader;
                    String output="";
                    try {
                        // Only the first line of the body is read and shown; if reading fails, the
                        // toast shows an empty string.
                        reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                        output = reader.readLine();
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(Signalement.this,output, Toast.LENGTH_LONG).show();
                    // finish removes the form from the back stack, so Back from the list does not
                    // return to a sent report.
                    Intent i =new Intent(Signalement.this, AllSignalements.class);
                    startActivity(i);
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    // The form and the picture stay, so the user can send again.
                    Toast.makeText(Signalement.this, "Une erreur est survenue.", Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){
            // Errors while building the request are only printed.
            e.printStackTrace();
        }

    }

    /**
     * With no output file given, the camera app returns only a small thumbnail bitmap in the
     * result extras under data.
     */
    public void camera(){
        Intent CameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(CameraIntent, 1888);
    }

    /**
     * Opens any app that can return an image; the result comes back under request code 1.
     */
    public void selectImage(){
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Made visible on every result, including a cancelled pick.
        imageView.setVisibility(View.VISIBLE);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Uri path = data.getData();
            try {
                // Decodes the full image at the returned URI; an IOException leaves the previous
                // bitmap and preview unchanged.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), path);
                imageView.setImageBitmap(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }else if (requestCode == 1888 && resultCode == RESULT_OK) {
            // Camera results carry the thumbnail in the extras under data.
            bitmap = (Bitmap) data.getExtras().get("data");
            imageView.setImageBitmap(bitmap);
        }

    }

    /**
     * Encodes bitmap as JPEG at quality 100 and then as Base64; with Base64.DEFAULT the text is
     * wrapped with line breaks.
     */
    private String imgToString(){
        // Placeholder sent when no picture was taken or picked.
        String retour = "image";
        if (bitmap !=null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            retour = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
        return retour;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for one permission, so only the first result is checked; an empty
        // array, from an interrupted request, counts as a refusal.
        if(requestCode == camera_requestCode){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                camera();
            }else{
                Toast.makeText(this, "Impossible de prendre une photo.", Toast.LENGTH_LONG).show();
            }
        }else if(requestCode == IMAGE_REQUEST_CODE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                selectImage();
            }else{
                Toast.makeText(this, "Impossible de sélectionner une image.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
