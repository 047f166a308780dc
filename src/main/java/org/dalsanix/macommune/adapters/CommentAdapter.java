/*
 * Binds a list of Comment objects to RecyclerView rows, one inflated row per comment showing its
 * text, its author as nom then prenom, and its date. The list is kept by reference, not copied, so
 * items added to it by the caller appear only once the view is redrawn or, as DetailsSession does,
 * a new adapter is set.
 */
package org.dalsanix.macommune.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.models.Comment;

/**
 * Adaptateur de la liste des commentaires : le commentaire, son auteur (nom prénom) et sa date.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private List<Comment> listItems;
    private Context context;

    public CommentAdapter(List<Comment> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_comment, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Comment listItem = listItems.get(position);
        holder.textViewComment.setText(listItem.getCommentaire());
        // Example: nom "N" and prenom "P" show "N P"; a null part is printed as the word null.
        holder.textViewAuteur.setText(listItem.getNom() + " " + listItem.getPrenom());
        holder.textViewDate.setText(listItem.getDate());
    }

    @Override
    public int getItemCount() {
        // The synchronous Retrofit call may hand a null list to the caller.
        return listItems == null ? 0 : listItems.size();
    }

    /**
     * Looks up the three text views once per row, so binding only sets their text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewComment;
        TextView textViewAuteur;
        TextView textViewDate;

        ViewHolder(View itemView) {
            super(itemView);
            textViewComment = (TextView) itemView.findViewById(R.id.textViewComment);
            textViewAuteur = (TextView) itemView.findViewById(R.id.textViewAuteur);
            textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
        }
    }
}
