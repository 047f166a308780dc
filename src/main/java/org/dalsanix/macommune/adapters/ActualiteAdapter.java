/*
 * Binds news items (Actualite) to list_item_actu rows. Each ViewHolder finds its title, body,
 * category, date and image views once, and onBindViewHolder fills them from the item at that
 * position. Images load through Picasso from IMAGES_ENDPOINT plus images/actualite_image/.
 * setFilter replaces the shown list with a copy of a filtered one.
 */
package org.dalsanix.macommune.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.models.Actualite;

/**
 * Ce module de class cree un RecyclerView adaptateur pour les actualites
 */
public class ActualiteAdapter extends RecyclerView.Adapter<ActualiteAdapter.ViewHolder> {

    private List<Actualite> listItemsActualite;
    private Context context;

    public ActualiteAdapter(List<Actualite> listItemsActualite, Context context) {
        this.listItemsActualite = listItemsActualite;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_actu, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Actualite listItem = listItemsActualite.get(i);

        viewHolder.textViewTitle.setText(listItem.getTitle());
        viewHolder.textViewBody.setText(listItem.getBody());
        viewHolder.textViewCategorie.setText(listItem.getName());
        viewHolder.textViewDate.setText(listItem.getDateModification());

        // Built from resources on each bind; the item's image name is appended to it when loading.
        String imageUrl = context.getResources().getString(R.string.IMAGES_ENDPOINT) + "images/actualite_image/";

        if (listItem.getImage() != null) {
            // Both branches set visibility because a recycled holder may still be hidden from an
            // earlier item that had no image.
            viewHolder.imageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(imageUrl + listItem.getImage()).into(viewHolder.imageView);
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listItemsActualite.size();
    }

    /**
     * Position must be from 0 to getItemCount() - 1, or List.get throws IndexOutOfBoundsException.
     */
    public Actualite getItem(int position) {
        return listItemsActualite.get(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewTitle;
        TextView textViewBody;
        TextView textViewCategorie;
        TextView textViewDate;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            textViewBody = (TextView) itemView.findViewById(R.id.textViewBody);
            textViewCategorie = (TextView) itemView.findViewById(R.id.textViewCategorie);
            textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
            imageView = (ImageView) itemView.findViewById(R.id.imageViewActu);
        }
    }

    // method to filter actualites list
    public void setFilter(ArrayList<Actualite> actualites) {
        // Copies the filtered items into a new list, so the adapter stops sharing the caller's
        // list; every visible row is then rebound.
        listItemsActualite = new ArrayList<>();
        listItemsActualite.addAll(actualites);
        notifyDataSetChanged();
    }


}
