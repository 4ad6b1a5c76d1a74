package cn.valvonex.mplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of the service notifications and of the DLNA media session: it shows nothing itself,
 * brings the home screen (the DLNA controller) to the front and closes.
 */
public class TransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
