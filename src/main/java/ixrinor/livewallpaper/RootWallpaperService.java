/*
 * Wallpaper service whose onCreateEngine builds a KingfisherEngine for each request. Its
 * package-level preview and needsRedraw flags are shared by every engine it creates and by their
 * frame tasks.
 */
package ixrinor.livewallpaper;

import android.service.wallpaper.WallpaperService;

public class RootWallpaperService extends WallpaperService {
	boolean preview,needsRedraw;

	/** ライブ壁紙の初期化 */
    @Override
	public void onCreate(){
		super.onCreate();
	}

	/** ライブ壁紙の呼び出し */
	@Override
	public Engine onCreateEngine() {
        return new KingfisherEngine(this,getResources());
    }

    /** ライブ壁紙の終了 */
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
