/*
 * Shows reports (SignalementModel) as signalements_layout rows: message, type, date, an optional
 * image loaded by Picasso and an optional reply block. onCreateViewHolder inflates the row, and
 * the ViewHolder looks up its views once. onBindViewHolder fills them for each position from the
 * list given to the constructor.
 */
package org.dalsanix.macommune.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.dalsanix.macommune.R;
import org.dalsanix.macommune.models.SignalementModel;

public class SignalementsAdapter extends RecyclerView.Adapter<SignalementsAdapter.ViewHolder> {

    private List<SignalementModel> listSignalements;
    private Context _context;
    /**
     * Base address for report images. It is rebuilt on every bind from the ENDPOINT string
     * resource plus "/".
     */
    String imageUrl;


    public SignalementsAdapter(final List<SignalementModel> listSignalements, final Context context) {
        this._context = context;
        this.listSignalements = listSignalements;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.signalements_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SignalementModel signalementModel = listSignalements.get(position);
        imageUrl = _context.getResources().getString(R.string.ENDPOINT)+"/";
        holder.txtmessage.setText(signalementModel.getMessage());
        holder.typesignalement.setText(signalementModel.getType());
        holder.datesignalement.setText(signalementModel.getDate());

        // A non-empty image path is appended to imageUrl, so a path "img/a.jpg" loads from the
        // ENDPOINT value followed by "/img/a.jpg". Picasso loads it asynchronously into the
        // ImageView. An empty path hides the view, which recycled rows need so they don't keep a
        // previous item's picture visible.
        if(!signalementModel.getImage().isEmpty()){
            holder.imageSignalement.setVisibility(View.VISIBLE);
            Picasso.with(_context).load(imageUrl + signalementModel.getImage()).into(holder.imageSignalement);
        } else {
            holder.imageSignalement.setVisibility(View.GONE);
        }



        // The reply block is shown only when getReponse() is not null, with the reply prefixed by
        // "R: " and its date beside it. Both branches set visibility because recycled rows keep
        // the previous item's state.
        if(signalementModel.getReponse() != null){
            holder.reponseLayout.setVisibility(View.VISIBLE);
            holder.reponse.setText("R: "+signalementModel.getReponse());
            holder.dateReponse.setText(signalementModel.getDateReponse());
        } else {
            holder.reponseLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return listSignalements.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtmessage;
        TextView typesignalement;
        TextView datesignalement;
        ImageView imageSignalement;
        TextView user;
        TextView reponse;
        TextView dateReponse;
        LinearLayout reponseLayout;

        ViewHolder(View itemView) {
            super(itemView);

            txtmessage = (TextView) itemView.findViewById(R.id.txtmessage);
            typesignalement = (TextView) itemView.findViewById(R.id.typeSignalement);
            datesignalement = (TextView) itemView.findViewById(R.id.dateSignalement);
            imageSignalement = (ImageView) itemView.findViewById(R.id.imageSignalement);
            user = (TextView) itemView.findViewById(R.id.user);
            reponse = (TextView) itemView.findViewById(R.id.reponse);
            dateReponse = (TextView) itemView.findViewById(R.id.dateReponse);
            reponseLayout = (LinearLayout) itemView.findViewById(R.id.reponseLayout);

        }
    }
}
