package org.dalsanix.macommune.utils;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Trait de séparation entre les lignes d'un RecyclerView.
 */
public class Separateur extends DividerItemDecoration {

    public Separateur(Context context, int orientation) {
        super(context, orientation);
    }
}
