/*
 * Names the two ways an episode can reach the player.
 */
package com.telretra.amharicaudiobible;

/** How a podcast episode is played: streamed, or downloaded first and then played. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
