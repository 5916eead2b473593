package android.app.wallpaper;

/** Host workaround, tests only: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class; SDK 35 lacks it. */
public class WallpaperDescription {
}
