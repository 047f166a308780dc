/*
 * Shows a list of communes loaded from the shared preferences, filters it as the user types, and
 * returns the chosen commune to the activity that started this one. Each text change rebuilds a
 * filtered list from the full list and hands a copy to the adapter. A tap on a row puts the
 * commune's name and its id, as text, in the result intent, then the activity finishes. The tap
 * handler reads from whichever list the adapter is showing, using the change counter to know
 * whether filtering has taken place.
 */
package org.dalsanix.macommune.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.models.Commune;

/**
 * Vue offrant à l'utilisateur de choisir la commune sur laquelle il veut avoir les infos
 */
public class ChooseCommune extends AppCompatActivity {
    /**
     * listCommunes starts as the full list; listCommunes2 is the latest filtered list and stays
     * null until the first text change.
     */
    RecyclerView recyclerView;
    ChooseCommnuneAdapter chooseCommnuneAdapter;
    EditText txt_recherche;
    ArrayList<Commune> listCommunes, listCommunes2;
    /**
     * Counts text changes from 0. onItemClick switches to the filtered list once this is above 0,
     * that is once a search has been typed.
     */
    int changementListe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_commune);
        changementListe = 0;
        txt_recherche = findViewById(R.id.txt_recherche);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new Separateur(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // This full list is the source every filter starts from, until a tap replaces it.
        listCommunes = MyPrefsManager.listeCommunes(this);
        chooseCommnuneAdapter = new ChooseCommnuneAdapter(listCommunes);
        recyclerView.setAdapter(chooseCommnuneAdapter);
        txt_recherche.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit counts, including deleting all text, so after clearing the field the
                // tap handler still uses listCommunes2, which then holds every commune.
                changementListe++;
                listCommunes2 = new ArrayList<>();
                // Matching ignores case and accepts any substring, so "sa" matches both
                // "Saint-Louis" and "Kaolack Sa". An empty string matches every commune.
                String c = s.toString().toLowerCase();
                for (Commune commune : listCommunes) {
                    String comm = commune.getName().toLowerCase();
                    if (comm.contains(c)) {
                        listCommunes2.add(commune);
                    }
                }
                chooseCommnuneAdapter.setFilter(listCommunes2);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter shows listCommunes2 once filtering has run, so the same list must be
                // used here for position to point at the tapped row.
                if (changementListe > 0) {
                    listCommunes = listCommunes2;
                }
                // The launching intent is reused as the result, so any extras it already carried
                // are returned too; id is sent as a String, not a number.
                Intent resultat = getIntent();
                resultat.putExtra("commune", listCommunes.get(position).getName());
                resultat.putExtra("id", String.valueOf(listCommunes.get(position).getId()));
                setResult(RESULT_OK, resultat);
                finish();
            }
        }));
    }

    /**
     * Displays each commune's name in the platform's one-line list item.
     */
    private class ChooseCommnuneAdapter extends RecyclerView.Adapter<ChooseCommnuneAdapter.ViewHolder> {
        ArrayList<Commune> listCommunes;

        ChooseCommnuneAdapter(ArrayList<Commune> listCommunes) {
            this.listCommunes = listCommunes;
        }

        @Override
        public ChooseCommnuneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ChooseCommnuneAdapter.ViewHolder holder, int position) {
            final Commune commune = listCommunes.get(position);
            holder.textViewNom.setText(commune.getName());

        }

        @Override
        public int getItemCount() {
            return listCommunes.size();
        }

        /**
         * Copies into a fresh list, so later changes to the caller's list do not alter what is
         * shown, then redraws every row.
         */
        void setFilter(ArrayList<Commune> newList) {
            listCommunes = new ArrayList<>();
            listCommunes.addAll(newList);
            notifyDataSetChanged();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textViewId, textViewNom;

            ViewHolder(View itemView) {
                super(itemView);
                textViewNom = itemView.findViewById(android.R.id.text1);
            }
        }
    }
}
