package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * How web tracks are played: STREAM plays them from their address.
 */
enum PlayerType {
    STREAM
}
