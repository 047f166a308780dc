/*
 * Lists the documents of a session in list_item_sess_com rows and lets the user download each
 * file. Binding fills the title, body and file name and attaches a click listener to the row's
 * file button. A click opens a confirmation dialog whose positive button calls telecharger.
 * telecharger hands the file URL to RxDownloader and reports the start and the outcome with
 * toasts. setFilter swaps the shown list.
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
import org.dalsanix.macommune.models.Document;
import org.dalsanix.macommune.utils.RxDownloader;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Ce module de class affiche les documents d'une session communal
 */

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {

    private List<Document> listItems;
    private Context context;

    public DocumentAdapter(List<Document> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_sess_com, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Document listItem = listItems.get(i);

        viewHolder.textView_title.setText(listItem.getTitle());
        viewHolder.textView_body.setText(listItem.getBody());
        viewHolder.textView_file.setText(listItem.getFile());

        // Download URL: IMAGES_ENDPOINT, then files/document_file/, then the file name. It is
        // final so the listeners below can capture it.
        final String url = context.getResources().getString(R.string.IMAGES_ENDPOINT)+"files/document_file/" + listItem.getFile();

        // The listener is replaced on every bind, so a recycled holder always downloads the file
        // of the row it currently shows.
        viewHolder.imgfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder BoiteDeDialogue = new AlertDialog.Builder(context);

                // The dialog title is the file name, and the message is the same fixed text for
                // every file.
                BoiteDeDialogue.setTitle(listItem.getFile())
                        .setMessage("Taille du fichier : 1 Mo.")
                        .setPositiveButton("Télécharger", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface DI, int id) {
                                telecharger(url, listItem.getFile());
                            }
                        })
                        .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                            // Annuler does nothing of its own; pressing any of the dialog's
                            // buttons closes it.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog Boite = BoiteDeDialogue.create();
                Boite.show();
            }
        });


    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView_title;
        TextView textView_body;
        TextView textView_file;
        ImageButton imgfile;

        ViewHolder(View itemView) {
            super(itemView);
            textView_title = (TextView) itemView.findViewById(R.id.textView_title);
            textView_body = (TextView) itemView.findViewById(R.id.textView_body);
            textView_file = (TextView) itemView.findViewById(R.id.textView_file);
            imgfile = (ImageButton) itemView.findViewById(R.id.imgfile);
        }
    }

    /**
     * Downloads url into a file named filename through the shared RxDownloader instance. The first
     * toast appears at once, before any result. onNext shows the string the downloader emits as
     * the save location, onError shows a generic message, and onCompleted only logs whether it ran
     * on the main thread.
     */
    private void telecharger(String url, String filename){
        Toast.makeText(context,"Téléchargement en cours...",Toast.LENGTH_LONG).show();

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
                        Toast.makeText(context,"Error!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(String s) {
                        Toast.makeText(context,"Fichier sauvegardé dans "+s,Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Copies the filtered documents into a new list, so the caller's list is no longer shared, and
     * redraws every row.
     */
    public void setFilter(ArrayList<Document> newList) {
        listItems = new ArrayList<>();
        listItems.addAll(newList);
        notifyDataSetChanged();
    }

}
