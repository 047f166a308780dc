/*
 * RecyclerView adapter that shows development actions as list_item_act_dev rows.
 * onCreateViewHolder inflates a row, and ViewHolder looks up its views once. onBindViewHolder
 * copies one ActionDeveloppement's fields into those views and loads its image with Picasso.
 * setFilter swaps the backing list and redraws.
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
import org.dalsanix.macommune.models.ActionDeveloppement;

public class ActDevAdapter extends RecyclerView.Adapter<ActDevAdapter.ViewHolder> {

    private List<ActionDeveloppement> listItems;
    private Context context;
    /**
     * Image base URL, rebuilt from R.string.IMAGES_ENDPOINT on every bind rather than once; only
     * onBindViewHolder uses it.
     */
    String imageUrl;

    public ActDevAdapter(List<ActionDeveloppement> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_act_dev, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ActionDeveloppement listItem = listItems.get(i);
        // Row images live under images/action_image/ beneath IMAGES_ENDPOINT, and the item's image
        // name is appended to this path when loading.
        imageUrl = context.getResources().getString(R.string.IMAGES_ENDPOINT) + "images/action_image/";

        viewHolder.textViewNom.setText(listItem.getTitle());
        viewHolder.textView_description.setText(listItem.getDescription());
        viewHolder.dateCreation.setText(listItem.getDate());
        viewHolder.textView_secteur.setText(listItem.getName().toUpperCase());
        viewHolder.textViewnbreLikes.setText(String.valueOf(listItem.getNbreLikes()));
        viewHolder.textView_niveau.setText(String.valueOf(listItem.getAvancement()));

        if (listItem.getImage()!= null) {
            // Visibility is set in both branches because rows are recycled: a holder hidden for an
            // item with no image must be shown again for an item that has one.
            viewHolder.imageViewAct.setVisibility(View.VISIBLE);
            Picasso.with(context).load(imageUrl + listItem.getImage()).into(viewHolder.imageViewAct);
        } else {
            viewHolder.imageViewAct.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Returns the item at an adapter position. List.get throws IndexOutOfBoundsException outside 0
     * to getItemCount() - 1.
     */
    public ActionDeveloppement getItem(int position) {
        return listItems.get(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewNom;
        TextView textView_description;
        TextView dateCreation;
        TextView textView_secteur;
        TextView textViewnbreLikes;
        TextView textView_niveau;
        ImageView imageViewAct;

        ViewHolder(View itemView) {
            super(itemView);
            textViewNom = (TextView) itemView.findViewById(R.id.textView_nom);
            textView_description = (TextView) itemView.findViewById(R.id.textView_description);
            textView_secteur = (TextView) itemView.findViewById(R.id.textView_secteur);
            textViewnbreLikes = (TextView) itemView.findViewById(R.id.nbreLikes);
            textView_niveau = (TextView) itemView.findViewById(R.id.textView_niveau);
            dateCreation = (TextView) itemView.findViewById(R.id.dateCreation);
            imageViewAct = (ImageView) itemView.findViewById(R.id.imageViewAct);
        }
    }

    // method to filter actions de developpement
    public void setFilter(ArrayList<ActionDeveloppement> newList) {
        // A new list is built, so later changes to the caller's list do not reach the adapter.
        // notifyDataSetChanged then rebinds every visible row.
        listItems = new ArrayList<>();
        listItems.addAll(newList);
        notifyDataSetChanged();
    }

}
