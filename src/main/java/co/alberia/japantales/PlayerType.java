package co.alberia.japantales;

/** How the audio service plays a track. */
enum PlayerType {
    STREAM
}
