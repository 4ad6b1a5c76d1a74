package cn.valvonex.common;

import android.content.DialogInterface;

// Small holder class for selected index
class Utils$2 implements DialogInterface.OnClickListener {
    int[] selected;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Stores the clicked index in slot 0; selected must exist.
        this.selected[0] = which;
    }
}
