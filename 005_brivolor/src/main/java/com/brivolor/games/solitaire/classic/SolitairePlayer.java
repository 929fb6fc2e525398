/*
 * Extends Player with raw portrait image bytes and a separate name field. This name is stored
 * apart from the inherited playerName, and neither setter updates the other.
 */
package com.brivolor.games.solitaire.classic;

import com.brivolor.games.Player;

public class SolitairePlayer extends Player
{
    private byte[] portraitPicture = null;

    private String name = null;

    public byte[] getPortraitPicture()
    {
        return portraitPicture;
    }

    public void setPortraitPicture(byte[] value)
    {
        portraitPicture = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

}
