/*
 * Shows a list of InfosUtiles records in a RecyclerView, with one inflated list_item_info row per
 * record. onCreateViewHolder inflates a row, and the ViewHolder looks up its three TextViews once.
 * onBindViewHolder then fills them for a position and hides the contact and extra-info lines when
 * those values are null. setFilter swaps in a copy of a new list and redraws every row.
 */
package org.dalsanix.macommune.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.models.InfosUtiles;

public class InfoUtileAdapter extends RecyclerView.Adapter<InfoUtileAdapter.ViewHolder> {

    private List<InfosUtiles> listItems;
    private Context context;

    public InfoUtileAdapter(List<InfosUtiles> listItems, Context context) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_info, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final InfosUtiles listItem = listItems.get(position);
        holder.textViewNom.setText(listItem.getNom());


        // Both branches set visibility because rows are recycled. Otherwise a row last bound to an
        // item with no contact would stay GONE for an item that has one.
        if (listItem.getContact() == null) {

            holder.textViewNumero.setVisibility(View.GONE);

        } else {

            holder.textViewNumero.setVisibility(View.VISIBLE);
            holder.textViewNumero.setText(listItem.getContact());

        }
        if (listItem.getAutre_info() != null) {
            holder.textViewAutre.setVisibility(View.VISIBLE);
            holder.textViewAutre.setText(listItem.getAutre_info());

        } else {
            holder.textViewAutre.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public InfosUtiles getItem(int position) {
        return listItems.get(position);
    }

    /**
     * Copies newList into a fresh ArrayList, so later changes to the caller's list don't reach the
     * adapter until setFilter is called again. notifyDataSetChanged then rebinds all rows.
     */
    public void setFilter(ArrayList<InfosUtiles> newList) {
        listItems = new ArrayList<>();
        listItems.addAll(newList);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewNom;
        TextView textViewNumero;
        TextView textViewAutre;

        ViewHolder(View itemView) {
            super(itemView);

            textViewNom = (TextView) itemView.findViewById(R.id.textViewNom);
            textViewNumero = (TextView) itemView.findViewById(R.id.textViewPhone);
            textViewAutre = (TextView) itemView.findViewById(R.id.textViewAutre);
        }
    }

}
