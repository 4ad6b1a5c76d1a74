/*
 * Click listener that captures ten values at construction and, on each click, passes them
 * unchanged to Utils.onSelectionDialogClick along with the dialog and the clicked index, so that
 * one static method does all the click handling.
 */
package cn.valvonex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Handler handler;
    public final boolean[] checkedItems;
    public final Object target;
    public final Activity activity;
    public final AlertDialog.Builder builder;
    public final boolean flag;
    public final String firstText;
    public final String secondText;
    public final String selectedValue;
    public final String[] options;

    public DialogClickHandler(Handler handler, boolean[] checkedItems, Object target, Activity activity, AlertDialog.Builder builder, boolean flag, String firstText, String secondText, String selectedValue, String[] options) {
        this.handler = handler;
        this.checkedItems = checkedItems;
        this.target = target;
        this.activity = activity;
        this.builder = builder;
        this.flag = flag;
        this.firstText = firstText;
        this.secondText = secondText;
        this.selectedValue = selectedValue;
        this.options = options;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Arguments go out in constructor order, followed by dialog and which; adding or
        // reordering a field means changing this call and the Utils signature together.
        Utils.onSelectionDialogClick(this.handler, this.checkedItems, this.target, this.activity, this.builder, this.flag, this.firstText, this.secondText, this.selectedValue, this.options, dialog, which);
    }
}
