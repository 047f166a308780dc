package org.dalsanix.macommune;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.dalsanix.macommune.adapters.CommentAdapter;
import org.dalsanix.macommune.api.CommentService;
import org.dalsanix.macommune.api.VoteService;
import org.dalsanix.macommune.models.Comment;
import org.dalsanix.macommune.utils.Datas;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.Separateur;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows one development action passed in the intent extras. It offers its image, a like action and
 * a comment list that is loaded on demand.
 */
public class DetailsActDev extends AppCompatActivity implements ShareActionProvider.OnShareTargetSelectedListener, TextWatcher {

    TextView textView_description;
    TextView textView_localisation;
    TextView textView_financement;
    TextView textView_debut;
    TextView textView_fin;
    EditText editComment;
    ImageView fabSend;
    ImageView btnImage;
    int i = 0;
    TextView lbl_commentaires;
    TextView textView_title;
    TextView textView_budget;
    TextView textView_avancement;
    TextView textView_dateCreation;
    String title, description, localisation, financement, annee, budget, avancement, suivi;
    String commentaire;
    ArrayList<Comment> listComments;
    RecyclerView mrecyclerView;
    private CommentAdapter mAdapter;
    RelativeLayout comment_layout;
    FloatingActionButton btnComments;
    ProgressBar progressBar;
    String numero, creationDate, imageUrl;
    private MyPrefsManager prefsManager;
    int nbreLikes;
    private Menu menu;
    String id_action;
    String image;
    ImageView imageViewAct;
    String ENDPOINT = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_act_dev);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        // The full image URL is IMAGES_ENDPOINT + "images/action_image/" + the "image" extra.
        imageUrl = getResources().getString(R.string.IMAGES_ENDPOINT)+"images/action_image/";
        prefsManager = new MyPrefsManager(this);
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);
        listComments = new ArrayList<>();
        mrecyclerView = (RecyclerView) findViewById(R.id.mrecyclerView);
        mrecyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));
        mrecyclerView.setItemAnimator(new DefaultItemAnimator());
        mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Must run before the listeners below, because it binds fabSend, editComment and the other
        // views they use.
        initContent();
        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(editComment.getText().toString())){
                    Toast.makeText(DetailsActDev.this, "Commentaire vide.", Toast.LENGTH_SHORT).show();
                }
                else {
                    commenter();
                    // commenter's callbacks hide the progress bar again.
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        btnComments = (FloatingActionButton)findViewById(R.id.floatingActionButtonComments);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments load only on the first tap, because the button is hidden right after.
                new CommentsTask().execute(id_action);
                lbl_commentaires.setVisibility(View.VISIBLE);
                mrecyclerView.setVisibility(View.VISIBLE);
                btnComments.setVisibility(View.INVISIBLE);
                comment_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initContent() {
        editComment = (EditText) findViewById(R.id.commentaire);
        fabSend = (ImageView) findViewById(R.id.floatingActionButton);
        btnImage = (ImageView) findViewById(R.id.btnImage);
        comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
        textView_description = (TextView) findViewById(R.id.textView_description);
        textView_title = (TextView) findViewById(R.id.textView_nom);
        textView_localisation = (TextView) findViewById(R.id.textView_localisation);
        textView_financement = (TextView) findViewById(R.id.textView_financement);
        textView_budget = (TextView) findViewById(R.id.textView_budget);
        textView_debut = (TextView) findViewById(R.id.textView_debut);
        textView_fin = (TextView) findViewById(R.id.textView_fin);
        textView_avancement = (TextView) findViewById(R.id.textView_avancement);
        textView_dateCreation = (TextView) findViewById(R.id.dateCreation);
        lbl_commentaires = (TextView) findViewById(R.id.lbl_commentaires);
        imageViewAct = (ImageView) findViewById(R.id.imageViewAct);
        progressBar = (ProgressBar) findViewById(R.id.progressBarComment);
        // The activity must be started with extras. "action_id" has to be numeric, because
        // commenter and voter parse it with Integer.valueOf.
        Bundle monBundle = getIntent().getExtras();
        id_action = monBundle.getString("action_id");
        numero = monBundle.getString("numero");
        title = monBundle.getString("title");
        description = monBundle.getString("description");
        localisation = monBundle.getString("localisation");
        financement = monBundle.getString("financement");
        annee = monBundle.getString("annee");
        suivi = monBundle.getString("suivi");
        avancement = monBundle.getString("avancement");
        budget = monBundle.getString("budget");
        image = monBundle.getString("image");
        // getInt gives 0 when the extra is absent.
        nbreLikes = monBundle.getInt("nbreLikes");
        creationDate = monBundle.getString("creationDate");
        textView_title.setText(title);
        // Objects.equals needs API 19. Below that the raw budget is shown with no suffix. Example:
        // "5000" becomes "5000FCFA" and "0" becomes "Indisponible".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            budget = !Objects.equals(budget, "0") ? budget + "FCFA" : "Indisponible";
        }
        textView_budget.setText("Budget : " + budget);
        textView_description.setText(description);
        textView_localisation.setText("Arrondissement : " + localisation);
        textView_financement.setText("Financé par: " + financement);
        textView_avancement.setText("Niveau d'avancement : " + avancement);
        textView_dateCreation.setText(creationDate);
        textView_fin.setText("Date de suivi: " + suivi);
        // The text is set even when suivi is null. The view is then hidden instead.
        if (suivi == null) {
            textView_fin.setVisibility(View.GONE);
        }
        // A null image hides the view, so its click listener never fires.
        if (image != null) {
            Picasso.with(this).load(imageUrl + image).into(imageViewAct);
        } else {
            imageViewAct.setVisibility(View.GONE);
        }
        imageViewAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boiteImage();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detailactdev, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_like){
            voter();
            // Assumes the like item is the first item of the detailactdev menu. The icon changes
            // at once, before the vote result is known.
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.hearts_24));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void commenter() {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        CommentService api = adapter.create(CommentService.class);
        // The text is read again in the success callback for the local comment, so it is cleared
        // only after that.
        api.commenter(editComment.getText().toString(), prefsManager.getUserId(), Integer.valueOf(id_action), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                progressBar.setVisibility(View.GONE);
                BufferedReader reader;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    // Only the first line of the response body is shown. If reading throws, output
                    // stays "".
                    output = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Calendar c = Calendar.getInstance();
                // Local time as day/month/year hours:minutes:seconds, used only for the comment
                // added on this device.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
                String strDate = sdf.format(c.getTime());
                Toast.makeText(DetailsActDev.this, output, Toast.LENGTH_LONG).show();
                // The sent comment is appended locally instead of reloading from the server, and a
                // new adapter is set each time.
                Comment comment = new Comment(editComment.getText().toString(), prefsManager.getUserNom(), prefsManager.getUserPreNom(), strDate);
                listComments.add(comment);
                mAdapter = new CommentAdapter(listComments, DetailsActDev.this);
                mrecyclerView.setAdapter(mAdapter);
                editComment.setText("");
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(DetailsActDev.this, "Pas de connexion internet", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void voter(){
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        VoteService api = adapter.create(VoteService.class);
        // Sends the count from the intent plus one, for example 4 likes sends 5. nbreLikes is
        // never updated here, so repeated votes send the same value.
        api.voter(prefsManager.getUserId(), Integer.valueOf(id_action), nbreLikes+1, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                BufferedReader reader;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    output = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(DetailsActDev.this, output, Toast.LENGTH_LONG).show();
                Datas d = new Datas(ENDPOINT, DetailsActDev.this);
                d.actDevTask();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(DetailsActDev.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        return false;
    }

    /**
     * The call in doInBackground is synchronous and runs off the main thread. onPostExecute runs
     * on the UI thread and replaces listComments, dropping comments that were only added locally.
     */
    private class CommentsTask extends AsyncTask<String, Void, ArrayList<Comment>> {

        @Override
        protected ArrayList<Comment> doInBackground(String... params) {
            RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
            CommentService api = adapter.create(CommentService.class);
            try {
                return api.listComments(params[0]);
            } catch (RetrofitError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Comment> comments) {
            super.onPostExecute(comments);
            // A failed load (null) keeps the comments already listed.
            if (comments != null) {
                listComments = comments;
            }
            mAdapter = new CommentAdapter(listComments, DetailsActDev.this);
            mrecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Shows the action image in a dialog. Picasso loads it asynchronously, so the dialog can open
     * before the image appears.
     */
    private void boiteImage(){
        ImageView imageView = new ImageView(this);
        imageView.setMaxHeight(20);
        if (image != null) {
            Picasso.with(this).load(imageUrl + image).into(imageView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name)).setView(imageView).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface DI, int id) {
            }
        });
        AlertDialog imageDialog = builder.create();
        imageDialog.show();
    }
}
