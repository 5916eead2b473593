package ixrinor.livewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** This activity is used as a trampoline to get to the live wallpaper
 *  chooser.  It finishes as soon as the chooser returns.
 */
public class OpenActivity extends Activity {
    private int chooserRequestCode = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == chooserRequestCode){
            finish();
        }
    }
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        startActivityForResult(intent, chooserRequestCode);
    }
    
}
