/*
 * Shows the commune's council sessions in a list, first from the stored copy and then from the
 * server, and lets the user narrow it by title search, by year from a spinner or by exact day from
 * a date picker. onCreate wires the views, pardefaut shows the stored list, and a posted call to
 * allSessions fetches a fresh list that replaces the adapter and is handed to MyPrefsManager to be
 * saved. Each of the three filters reads the full list in listeSessions and pushes a new sublist
 * to the adapter through setFilter, so filters never stack; listeSessions2 keeps the last sublist.
 * Pull-to-refresh reruns the session and year fetches.
 */
package org.dalsanix.macommune;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.dalsanix.macommune.adapters.SessionAdapter;
import org.dalsanix.macommune.api.CategorieService;
import org.dalsanix.macommune.api.SessionService;
import org.dalsanix.macommune.models.Categorie;
import org.dalsanix.macommune.models.Session;
import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;
import org.dalsanix.macommune.utils.RecyclerItemClickListener;
import org.dalsanix.macommune.utils.Separateur;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity handles the search box and pull-to-refresh itself; the spinner, the date picker and
 * row taps use anonymous listeners.
 */
public class SessionCommunale extends AppCompatActivity implements SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener{
    private RecyclerView mrecyclerView;
    private SimpleDateFormat dateFormatter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatePickerDialog datePick;
    ProgressBar progressBar;
    TextView noinfo;
    String ENDPOINT =null;
    /**
     * Last day picked in the dialog, as yyyy-MM-dd; written and used only by the date picker's
     * match.
     */
    String ladate;
    /**
     * Full list from the stored copy or the last successful fetch, and the base of every filter;
     * it may be null when neither yields a list.
     */
    ArrayList<Session> listeSessions;
    /**
     * Last sublist pushed to the adapter; each search keystroke starts it over.
     */
    ArrayList<Session> listeSessions2;
    /**
     * Replaced on each load, so filters always call setFilter on whichever instance is current.
     */
    SessionAdapter mAdapter;
    /**
     * Counts list changes. Spinner selections, search keystrokes and successful filters all
     * increment it.
     */
    int changementListe;
    Spinner sp;
    /**
     * Year entries for the spinner; only getName of each is shown.
     */
    ArrayList<Categorie> listAnnees;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set process-wide for every thread that has no handler of its own, before any other setup
        // can throw.
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_session_communale);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        try {
            // Base URL for the RestAdapter builds in allSessions and sessionAnnees, so it must be
            // read before either runs.
            ENDPOINT = getResources().getText(R.string.ENDPOINT).toString();
            ActionBar ab = getSupportActionBar();
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled( true );
            // Starts at -1 so the spinner's first automatic selection at position 0 brings it to
            // 0.
            changementListe = -1;
            listeSessions = new ArrayList<Session>();
            listeSessions2 = new ArrayList<Session>();
            listAnnees = new ArrayList<Categorie>();
            noinfo = (TextView)findViewById(R.id.noinfo);
            mrecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
            progressBar = (ProgressBar)findViewById(R.id.progressBar2);
            sp = (Spinner)findViewById(R.id.sp);
            mrecyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));
            mrecyclerView.setItemAnimator(new DefaultItemAnimator());
            mrecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            // Same yyyy-MM-dd shape as the session dates that the date picker matches by
            // substring.
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
            setDateTimeField();
            // Shows the stored list at once when it has entries.
            pardefaut();
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // The reply comes back through a Retrofit callback on this UI thread after onCreate
            // returns, so the next line reads the years already stored, not this fetch's answer.
            sessionAnnees();
            listAnnees = MyPrefsManager.RetrieveSharedlisteSessionAnnees();
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
            // Position 0 holds this label, so spinner positions are one ahead of the indexes in
            // listAnnees.
            adapter.add("Trier par année");
            for(int i=0;i<listAnnees.size();i++){
                adapter.add(listAnnees.get(i).getName());
            }
            sp.setAdapter(adapter);
            sp.setSelection(0);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    changementListe++;
                    // (position > 0 pour éviter une execution automatique du contenu du if lors du chargement)
                    if (position > 0){
                        // The spinner text itself is the match key: a session is kept when its
                        // date string contains that text anywhere.
                        String annee = sp.getItemAtPosition(position).toString();
                        ArrayList<Session> newList = new ArrayList<Session>();
                        // Returns before filtering when no list is loaded; the counter has already
                        // moved.
                        if (listeSessions == null) return;
                        for(Session session : listeSessions) {
                            String dateSession = session.getDate();
                            if(dateSession.contains(annee)){
                                newList.add(session);
                            }
                        }
                        // No match leaves the list on screen as it was.
                        if (newList.size() <= 0){
                            Toast.makeText(SessionCommunale.this, "Aucune info trouvée", Toast.LENGTH_SHORT).show();
                        }else {
                            // A matching year counts twice, on entry and here: from the starting
                            // 0, one successful pick leaves the counter at 2.
                            changementListe++;
                            listeSessions2 = newList;
                            // Only the adapter gets the sublist; listeSessions stays whole for the
                            // next filter.
                            mAdapter.setFilter(newList);
                        }

                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }catch (Exception e){}

        // Row taps are wired once and read from whatever adapter is set at tap time.
        rvItemClick();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so it runs on the UI thread after onCreate, once the layout is attached; this
        // fetch runs whether or not a stored list was shown.
        swipeRefreshLayout.post(new Runnable() { @Override public void run() { swipeRefreshLayout.setRefreshing(true); allSessions(MyPrefsManager.getUserCommune());}});
    }

    /**
     * Opens DetailsSession for a tapped row, passing the session's fields one by one as extras.
     */
    private void rvItemClick(){
        mrecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The row's session as shown, whatever filter, search or refresh came before.
                    Session session = ((SessionAdapter) mrecyclerView.getAdapter()).getItem(position);
                    Intent i = new Intent(SessionCommunale.this, DetailsSession.class);
                    // The extra names are the only link to the opened screen, so they must match
                    // the names it reads.
                    i.putExtra("session_id", session.getId());
                    i.putExtra("title", session.getTitle());
                    i.putExtra("body", session.getBody());
                    i.putExtra("file", session.getFile());
                    i.putExtra("fileSize", session.getFileSize());
                    startActivity(i);
                }catch (Exception e){
                    // A failed tap is only printed and nothing opens.
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * The search view sends every keystroke to onQueryTextChange.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.session, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);

        SearchView searchview = (SearchView)MenuItemCompat.getActionView(menuItem);
        searchview.setQueryHint("Recherche par titre");
        searchview.setOnQueryTextListener(this);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The calendar item opens the dialog built once in setDateTimeField; other items, such as
        // Up, go to the superclass.
        if (id == R.id.calendar) {
            datePick.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so the SearchView keeps its default submit action; filtering has already
        // happened keystroke by keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        changementListe++;
        // Lowercasing both sides makes the title match case-insensitive; an empty query matches
        // every title, so clearing the box restores the full list.
        newText = newText.toLowerCase();
        // Rebuilt from listeSessions on each keystroke, so both narrowing and widening the query
        // work.
        listeSessions2 = new ArrayList<Session>();
        // No list yet (a null cache or reply): nothing to filter.
        if (listeSessions == null) return true;
        for(Session session : listeSessions) {
            String nom = session.getTitle().toLowerCase();
            if(nom.contains(newText))
                listeSessions2.add(session);
        }
        mAdapter.setFilter(listeSessions2);
        return true;
    }

    /**
     * Fetches the session list for commune id asynchronously; on success it saves the list, builds
     * a new adapter and resets the spinner to its label.
     */
    private void allSessions(final String id) {
        // Shown on every call, not only after a pull.
        swipeRefreshLayout.setRefreshing(true);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        SessionService api = restAdapter.create(SessionService.class);
        api.listSession(id, new Callback<ArrayList<Session>>() {
            @Override
            public void success(ArrayList<Session> sessions, Response response) {
                // Back to the label so a year pick is not left displayed over an unfiltered list;
                // position 0 filters nothing.
                sp.setSelection(0);
                progressBar.setVisibility(View.GONE);
                // Stored so a later pardefaut can show this list without the network.
                MyPrefsManager.saveSharedPreferencesSessions(sessions, SessionCommunale.this);
                // A new adapter drops any active filter, though text typed in the search box
                // stays.
                mAdapter = new SessionAdapter(sessions, SessionCommunale.this);
                listeSessions = sessions;
                if (listeSessions != null) {
                    // An empty or null reply shows the no-information text; the adapter is set
                    // only for a non-empty list.
                    if (listeSessions.size() == 0) {
                        noinfo.setVisibility(View.VISIBLE);
                    }else {
                        mrecyclerView.setAdapter(mAdapter);
                    }
                }else{
                    noinfo.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // Every RetrofitError gets the same message; listeSessions and the list on screen
                // are left as they were.
                Toast.makeText(SessionCommunale.this, "Aucune connexion internet", Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * This method is to initialize the datepicker dialog.
     */
    private void setDateTimeField() {


        // Today's date seeds the dialog's initial selection.
        Calendar newCalendar = Calendar.getInstance();

        datePick = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's own months; the formatter writes it
                // one-based, so month 0 becomes 01.
                newDate.set(year, monthOfYear, dayOfMonth);
                // The whole day key is matched, so only sessions on that exact day are kept,
                // unlike the year filter.
                ladate = dateFormatter.format(newDate.getTime());
                ArrayList<Session> newList = new ArrayList<Session>();
                if (listeSessions == null) return;
                for(Session session : listeSessions) {
                    String dateSession = session.getDate();
                    if(dateSession.contains(ladate)){
                        newList.add(session);
                    }
                }
                // No match keeps the current list and only shows a toast.
                if (newList.size() <= 0){
                    Toast.makeText(SessionCommunale.this, "Aucune info pour cette date", Toast.LENGTH_SHORT).show();
                }else {
                    changementListe++;
                    listeSessions2 = newList;
                    mAdapter.setFilter(newList);
                }
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Shows the stored session list at once if it has entries, or asks the server when it is
     * empty; a null result does neither.
     */
    public void pardefaut(){
        listeSessions = MyPrefsManager.listSessionsFromSharedPref(this);
        // Built even for a null or empty list, so filters used before the first fetch finishes act
        // on this instance.
        mAdapter = new SessionAdapter(listeSessions, this);
        if (listeSessions != null) {
            if (listeSessions.size() == 0) {
                allSessions(MyPrefsManager.getUserCommune());
            }else {
                progressBar.setVisibility(View.GONE);
                mrecyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Fetches the year categories in the background and hands them to MyPrefsManager on success;
     * the spinner reads years only in onCreate.
     */
    private void sessionAnnees(){
        final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        final CategorieService api = restAdapter.create(CategorieService.class);
        api.listSessionsAnnees(new Callback<ArrayList<Categorie>>() {
            @Override
            public void success(ArrayList<Categorie> categorieArrayList, Response response) {
                MyPrefsManager.saveSharedPreferencesSessionAnnees(categorieArrayList, SessionCommunale.this);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure only the field is reassigned from the stored years; the spinner
                // adapter is not rebuilt.
                listAnnees = MyPrefsManager.RetrieveSharedlisteSessionAnnees();
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull reloads both sessions and years; new years reach the spinner only on the next
        // onCreate.
        allSessions(MyPrefsManager.getUserCommune());
        sessionAnnees();
    }

}
