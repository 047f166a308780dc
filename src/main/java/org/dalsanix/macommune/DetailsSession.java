/*
 * Shows one council session received through the intent extras, lets the user download its
 * attached file, and lists and posts comments on it. onCreate prepares the recycler view, then
 * initContent binds the views and reads the extras; the click listeners are set only after that,
 * because the views they use are found there. CommentsTask loads the comment list once on a
 * background thread. A successful post appends the new comment to listComments locally and
 * rebuilds the adapter. Every network call builds its own Retrofit adapter from ENDPOINT, which
 * onCreate reads from resources first.
 */
package org.dalsanix.macommune;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.dalsanix.macommune.adapters.CommentAdapter;
import org.dalsanix.macommune.api.CommentService;
import org.dalsanix.macommune.models.Comment;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RxDownloader;
import org.dalsanix.macommune.utils.Separateur;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import rx.Subscriber;

/**
 * Détails d'une session communale passée dans les extras : titre, texte, fichier à télécharger et
 * commentaires.
 */
public class DetailsSession extends AppCompatActivity {

    TextView textView_title;
    TextView textView_body;
    TextView textView_file;
    TextView lbl_commentaires;
    Button btnTelecharger;
    EditText editComment;
    ImageView fabSend;
    RelativeLayout comment_layout;
    ProgressBar progressBar;
    RecyclerView mrecyclerView;
    private CommentAdapter mAdapter;
    ArrayList<Comment> listComments;
    private MyPrefsManager prefsManager;
    /**
     * Filled from the extras in initContent; file is null when the session has no attachment, and
     * fileSize may be null on its own.
     */
    String id_session, title, body, file, fileSize;
    /**
     * Null until onCreate reads the resource, so no request may start before that.
     */
    String ENDPOINT = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_details_session);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
        prefsManager = new MyPrefsManager(this);
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);
        listComments = new ArrayList<>();
        // Must be bound before initContent, which makes this view visible.
        mrecyclerView = (RecyclerView) findViewById(R.id.mrecyclerView);
        mrecyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));
        mrecyclerView.setItemAnimator(new DefaultItemAnimator());
        mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Has to run before the listeners below, since fabSend and btnTelecharger are only found
        // inside it.
        initContent();
        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty checks only for zero length, so a comment made of spaces is
                // still sent.
                if (TextUtils.isEmpty(editComment.getText().toString())) {
                    Toast.makeText(DetailsSession.this, "Commentaire vide.", Toast.LENGTH_SHORT).show();
                } else {
                    commenter();
                    // Shown after the call is queued; both callbacks in commenter hide it again.
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        btnTelecharger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: file "pv.pdf" gives IMAGES_ENDPOINT followed by
                // "files/session_file/pv.pdf", saved under the name "pv.pdf". The button is hidden
                // when file is null, so this never runs with a null name.
                telecharger(getString(R.string.IMAGES_ENDPOINT) + "files/session_file/" + file, file);
            }
        });
        // Started only after initContent has read id_session, which is the task's only argument.
        new CommentsTask().execute(id_session);
    }

    private void initContent() {
        textView_title = (TextView) findViewById(R.id.textView_title);
        textView_body = (TextView) findViewById(R.id.textView_body);
        textView_file = (TextView) findViewById(R.id.textView_file);
        btnTelecharger = (Button) findViewById(R.id.btnTelecharger);
        lbl_commentaires = (TextView) findViewById(R.id.lbl_commentaires);
        comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
        editComment = (EditText) findViewById(R.id.commentaire);
        fabSend = (ImageView) findViewById(R.id.floatingActionButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBarComment);
        // SessionCommunale puts Session.getId(), a String.
        Bundle monBundle = getIntent().getExtras();
        // Assumes the activity was started with extras, or getExtras gives null and this line
        // throws. The id stays a String here; commenter parses it later.
        id_session = monBundle.getString("session_id");
        title = monBundle.getString("title");
        body = monBundle.getString("body");
        file = monBundle.getString("file");
        fileSize = monBundle.getString("fileSize");
        textView_title.setText(title);
        textView_body.setText(body);
        // With no file, both the name and the download button are hidden.
        if (file == null) {
            textView_file.setVisibility(View.GONE);
            btnTelecharger.setVisibility(View.GONE);
        } else {
            // Example: file "pv.pdf" with size "2 Mo" shows "pv.pdf (2 Mo)".
            textView_file.setText(fileSize != null ? file + " (" + fileSize + ")" : file);
        }
        progressBar.setVisibility(View.GONE);
        lbl_commentaires.setVisibility(View.VISIBLE);
        mrecyclerView.setVisibility(View.VISIBLE);
        comment_layout.setVisibility(View.VISIBLE);
    }

    private void telecharger(String url, String filename) {
        Toast.makeText(this, "Téléchargement en cours...", Toast.LENGTH_LONG).show();
        // The Subscriber reacts to what the download emits: onNext reports the saved path, onError
        // shows a generic message, and completion does nothing.
        RxDownloader.getInstance(this)
                .download(url, filename)
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(DetailsSession.this, "Error!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(String s) {
                        Toast.makeText(DetailsSession.this, "Fichier sauvegardé dans " + s, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void commenter() {
        // A fresh RestAdapter is built for each post.
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        CommentService api = adapter.create(CommentService.class);
        // Integer.valueOf throws NumberFormatException here, before any request, if id_session is
        // null or not a whole number.
        api.commenterSession(editComment.getText().toString(), prefsManager.getUserId(), Integer.valueOf(id_session), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                progressBar.setVisibility(View.GONE);
                BufferedReader reader;
                // Only the first line of the response body is read and shown as the toast; if
                // reading fails, output stays empty.
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    output = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The local copy is stamped with the device's current time as day/month/year
                // hours:minutes:seconds, not with any time from the server.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
                String strDate = sdf.format(c.getTime());
                Toast.makeText(DetailsSession.this, output, Toast.LENGTH_LONG).show();
                // The sent comment is appended locally instead of reloading from the server.
                Comment comment = new Comment(editComment.getText().toString(), prefsManager.getUserNom(), prefsManager.getUserPreNom(), strDate);
                listComments.add(comment);
                // A new adapter is set instead of notifying the old one, so the whole list is
                // rebound from listComments.
                mAdapter = new CommentAdapter(listComments, DetailsSession.this);
                mrecyclerView.setAdapter(mAdapter);
                // Cleared only after the text was copied into the local Comment above; moving this
                // earlier would store an empty comment.
                editComment.setText("");
            }

            @Override
            public void failure(RetrofitError error) {
                // Every Retrofit failure, whatever its cause, shows the same no-connection
                // message.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(DetailsSession.this, "Pas de connexion internet", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the session's comments with the synchronous call, off the main thread.
     */
    private class CommentsTask extends AsyncTask<String, Void, ArrayList<Comment>> {

        @Override
        protected ArrayList<Comment> doInBackground(String... params) {
            RestAdapter adapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
            CommentService api = adapter.create(CommentService.class);
            try {
                return api.listSessionComments(params[0]);
            } catch (RetrofitError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Comment> comments) {
            super.onPostExecute(comments);
            // When the load failed, the existing listComments (empty at first) is kept, and an
            // adapter is still set either way.
            if (comments != null) {
                listComments = comments;
            }
            mAdapter = new CommentAdapter(listComments, DetailsSession.this);
            mrecyclerView.setAdapter(mAdapter);
        }
    }
}
