package co.alberia.japantales;

/** The screen's helper for the audio cache; the screen keeps none while the cache service is gone. */
final class CacheHelper {
}
