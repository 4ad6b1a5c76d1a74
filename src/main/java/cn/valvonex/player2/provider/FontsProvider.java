/*
 * Sets the tag, icon and title fields it inherits from FileProvider, then returns the result of
 * initDirectory for "ass_fonts".
 */
package cn.valvonex.player2.provider;

import androidx.annotation.RequiresApi;

import cn.valvonex.player2.R;

@RequiresApi
public class FontsProvider extends FileProvider {
    @Override
    public boolean onCreate() {
        tag = "FontsProvider";
        iconRes = R.drawable.f;
        title = getContext().getString(R.string.e2);
        return initDirectory("ass_fonts");
    }
}
