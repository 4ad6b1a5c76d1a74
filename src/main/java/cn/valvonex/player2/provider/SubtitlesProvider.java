/*
 * Sets the tag, icon and title fields it inherits from FileProvider, then returns the result of
 * initDirectory for the "subs" directory.
 */
package cn.valvonex.player2.provider;

import androidx.annotation.RequiresApi;

import cn.valvonex.player2.R;

@RequiresApi
public class SubtitlesProvider extends FileProvider {

    @Override
    public boolean onCreate() {
        tag = "SubtitleProvider";
        iconRes = R.drawable.f;
        title = getContext().getString(R.string.q3);
        return initDirectory("subs");
    }

}
