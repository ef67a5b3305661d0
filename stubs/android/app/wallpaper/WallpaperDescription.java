/*
 * Stand-in, on the test class path only: Robolectric 4.18.1's WallpaperManager shadow names this
 * class, which exists only from SDK 36; on SDK 35 any use of WallpaperManager would throw
 * NoClassDefFoundError without it.
 */
package android.app.wallpaper;

/**
 * Has no members, unlike the SDK 36 platform class, which is Parcelable and describes a wallpaper.
 */
public final class WallpaperDescription {
}
