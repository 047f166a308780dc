/*
 * Callback interface with one method for the positive and one for the negative dialog button.
 */
package org.dalsanix.macommune.utils;

public interface OnDialogButtonClickListener {
    void onPositiveButtonClicked();

    void onNegativeButtonClicked();
}
