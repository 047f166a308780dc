/*
 * Shows session entries as list_item_sess_com rows: title, body, file name, modification date and
 * session date. Each row has a file button that opens a confirmation dialog. onBindViewHolder
 * fills the ViewHolder's cached views and attaches the click listener. The dialog's positive
 * button calls telecharger, which starts an RxDownloader download and reports the outcome through
 * toasts. setFilter and clear replace or empty the list that getItemCount and getItem read.
 */
package org.dalsanix.macommune.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.models.Session;
import org.dalsanix.macommune.utils.RxDownloader;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.ViewHolder> {

    private List<Session> listItems;
    private Context context;

    public SessionAdapter(List<Session> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    public SessionAdapter() {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_sess_com, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Any exception while binding is printed, and binding stops at that point, so a row may
        // keep values from the item it showed before.
        try {
            final Session listItem = listItems.get(position);
            holder.textView_title.setText(listItem.getTitle());
            holder.textView_body.setText(listItem.getBody());
            holder.textView_file.setText(listItem.getFile());
            holder.textView_date.setText(listItem.getDateModification());
            holder.dateSession.setText("Date de la session: " + listItem.getDate());
            // With no file, both the file name and its button are hidden. Visibility is set in
            // both branches because a recycled row keeps whatever a previous item left.
            if (listItem.getFile() == null) {
                holder.textView_file.setVisibility(View.GONE);
                holder.imgfile.setVisibility(View.GONE);
            } else {
                holder.textView_file.setVisibility(View.VISIBLE);
                holder.imgfile.setVisibility(View.VISIBLE);
            }

            // The download address is the IMAGES_ENDPOINT string resource followed by
            // "files/session_file/" and the file name. For a file "rapport.pdf" it ends in
            // "files/session_file/rapport.pdf". With a null file the string ends in "null", but
            // the button that uses it is hidden in that case.
            final String url = context.getResources().getString(R.string.IMAGES_ENDPOINT) + "files/session_file/" + listItem.getFile();

            // The listener is replaced on each bind, so the listItem and url it captures belong to
            // the item just bound to this row.
            holder.imgfile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog.Builder BoiteDeDialogue = new AlertDialog.Builder(context);
                    BoiteDeDialogue.setTitle(listItem.getFile())
                            .setMessage("Rapport de session")
                            .setPositiveButton("Télécharger", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface DI, int id) {
                                    telecharger(url, listItem.getFile());
                                }
                            }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Fermer la boîte de dialogue
                        }
                    });
                    AlertDialog Boite = BoiteDeDialogue.create();
                    Boite.show();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public Session getItem(int position) {
        return listItems.get(position);
    }

    /**
     * Shows a long toast at once, then subscribes to the Observable returned by
     * RxDownloader.download. onNext receives a string that is shown to the user as the saved
     * location. onError shows a short error toast, and onCompleted only logs whether it ran on the
     * main thread. An exception thrown while setting up the subscription is printed, not rethrown.
     */
    private void telecharger(String url, String filename) {

        try {
            Toast.makeText(context, "Téléchargement en cours...", Toast.LENGTH_LONG).show();
            RxDownloader.getInstance(context)
                    .download(url, filename)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            Log.d("Sample", "Is in main thread? " + (Looper.getMainLooper() == Looper.myLooper()));
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(context, "Error!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(String s) {
                            Toast.makeText(context, "Fichier sauvegardé dans " + s, Toast.LENGTH_LONG).show();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies newList into a new ArrayList, so a later clear() empties the copy and not the
     * caller's list. notifyDataSetChanged rebinds all rows.
     */
    public void setFilter(ArrayList<Session> newList) {
        listItems = new ArrayList<>();
        listItems.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * Effacer les items
     */
    public void clear() {

        // Removal goes from the last index down, so remove(i) never shifts an element the loop has
        // yet to visit. The list emptied is the one held since the constructor or the last
        // setFilter.
        if (listItems.size() > 0) {

            for (int i = listItems.size() - 1; i >= 0; i--) {
                listItems.remove(i);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView_title;
        TextView textView_body;
        TextView textView_file;
        TextView textView_date;
        TextView dateSession;
        ImageButton imgfile;

        ViewHolder(View itemView) {
            super(itemView);

            textView_title = (TextView) itemView.findViewById(R.id.textView_title);
            textView_body = (TextView) itemView.findViewById(R.id.textView_body);
            textView_file = (TextView) itemView.findViewById(R.id.textView_file);
            textView_date = (TextView) itemView.findViewById(R.id.textView_date);
            dateSession = (TextView) itemView.findViewById(R.id.dateSession);
            imgfile = (ImageButton) itemView.findViewById(R.id.imgfile);
        }
    }
}
