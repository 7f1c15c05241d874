/*
 * Holds the league opponent's name, level, rating, AI limits, gear levels and slots as plain
 * public fields; one parse fills it and several screens and the battle read it, and heroes stays
 * empty until that parse runs.
 */
package app.texture;

import java.util.ArrayList;

/**
 * The league opponent, filled by ServerProtocol.parseTournamentInfo from the request-12 answer
 * and read by the opponent card (GameRenderer), the league battle setup (Battle) and the
 * opponent's heroes (Unit).
 */
public final class LeagueInfo {
    public String name;
    public int level;
    // League rating; Battle.ratingChange compares it with the player's.
    public int rating;
    // Budget the opponent AI spends on gear (SpawnTable.gearBudget).
    public int gearBudget;
    // How often the opponent AI may refill its energy (SpawnTable.energyRefills).
    public int energyRefills;
    // Gear levels of the opponent's hero (main, offhand, accessory) and companion (main, accessory).
    public int heroMain;
    public int heroOffhand;
    public int heroAccessory;
    public int companionMain;
    public int companionAccessory;
    // The opponent's slots: heroes, troops and spells, parsed by parseHeroEntry.
    public ArrayList<Slot> heroes = new ArrayList<>();
}
