/*
 * Shows the municipal team (Membre) in list_item_eqp_muni rows. The ViewHolder looks up the name,
 * fonction, contact, mail and photo views once, and onBindViewHolder fills them for one member.
 * Photos load through Picasso from IMAGES_ENDPOINT plus images/membre_image/. setFilter swaps the
 * shown members and redraws.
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
import org.dalsanix.macommune.models.Membre;

/**
 * Ce module de class représente l'adaptateur à utiliser pour une liste de l'équipe municipale
 */
public class EquipeMuniAdapter extends RecyclerView.Adapter<EquipeMuniAdapter.ViewHolder> {

    private List<Membre> listItems;
    private Context context;

    public EquipeMuniAdapter(List<Membre> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_eqp_muni, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Membre listItem = listItems.get(i);

        viewHolder.membreNom.setText(listItem.getNom());
        viewHolder.membreFonc.setText(listItem.getFonction());
        viewHolder.membreContact.setText(listItem.getContact());
        viewHolder.membreMail.setText(listItem.getMail());

        // Built from resources on each bind; the member's image file name is appended when
        // loading.
        String imageUrl = context.getResources().getString(R.string.IMAGES_ENDPOINT)+"images/membre_image/";

        // Members without an image file skip the Picasso load and show no photo.
        if (listItem.getImage()!= null) {
            Picasso.with(context).load(imageUrl + listItem.getImage()).into(viewHolder.membreImage);
        } else {
            // A recycled holder may still have a Picasso load pending for its previous member.
            // Cancelling it stops that photo from landing in this row later, and clearing the
            // drawable removes the old photo at once.
            Picasso.with(context).cancelRequest(viewHolder.membreImage);
            viewHolder.membreImage.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView membreNom;
        TextView membreFonc;
        TextView membreContact;
        TextView membreMail;
        ImageView membreImage;

        ViewHolder(View itemView) {
            super(itemView);
            membreNom = (TextView) itemView.findViewById(R.id.membreNom);
            membreFonc = (TextView) itemView.findViewById(R.id.membreFonc);
            membreContact = (TextView) itemView.findViewById(R.id.membreContact);
            membreMail = (TextView) itemView.findViewById(R.id.membreMail);
            membreImage = (ImageView) itemView.findViewById(R.id.membreImage);
        }
    }

    /**
     * Position must be from 0 to getItemCount() - 1, or List.get throws IndexOutOfBoundsException.
     */
    public Membre getItem(int position) {
        return listItems.get(position);
    }

    public void setFilter(ArrayList<Membre> newList) {
        // A new list is built, so the caller's list is not shared; notifyDataSetChanged then
        // rebinds every visible row.
        listItems = new ArrayList<>();
        listItems.addAll(newList);
        notifyDataSetChanged();
    }

}
