package org.dalsanix.macommune;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.dalsanix.macommune.utils.MyPrefsManager;

/**
 * Shows one news item taken entirely from the intent extras. The only network use is the image.
 */
public class DetailsActualite extends AppCompatActivity {

    TextView pageTitle;
    TextView textView_title;
    TextView textView_body;
    TextView textView_date;
    ImageView imageViewAct;
    String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_actualite);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        imageUrl = getResources().getString(R.string.IMAGES_ENDPOINT)+"images/actualite_image/";
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);
        pageTitle = (TextView) findViewById(R.id.page_title);
        textView_title = (TextView) findViewById(R.id.txt_titre);
        textView_body = (TextView) findViewById(R.id.txt_body);
        textView_date = (TextView) findViewById(R.id.txt_date);
        imageViewAct = (ImageView) findViewById(R.id.imageView);
        Bundle monBundle = getIntent().getExtras();
        // The "title" extra must be present, because it is upper-cased using the default locale.
        textView_title.setText(monBundle.getString("title").toUpperCase());
        textView_body.setText(monBundle.getString("body"));
        textView_date.setText(monBundle.getString("dateModification"));
        // Example: category "Sport" gives "Actualités - Sport".
        pageTitle.setText("Actualités - " + monBundle.getString("categorie"));
        // The URL is IMAGES_ENDPOINT + "images/actualite_image/" + the "image" extra. A null image
        // hides the view.
        if (monBundle.getString("image") != null) {
            Picasso.with(this).load(imageUrl + monBundle.getString("image")).into(imageViewAct);
        } else {
            imageViewAct.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detailactualite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
