/*
 * Serializable holder for a player's display name, which stays null until setPlayerName is called.
 */
package com.brivolor.games;

import java.io.Serializable;

public class Player implements Serializable
{
    private String playerName = null;

    public String getPlayerName()
    {
        return playerName;
    }

    public void setPlayerName(String value)
    {
        playerName = value;
    }

}
