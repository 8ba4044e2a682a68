import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The battle's result (BattleScene.updateCampaignResult, third state 0) on a fresh Liu Bei map:
 * who wins or loses points, which cities change hands and which warrior joins. The phone waits
 * at the sound prompt, which touches none of the seats.
 */
public class CampaignResultTest {
    /** Seats and cities as a new Liu Bei game has them on the map (loadMenuAssets, loadMapAssets). */
    static void newMap(int landlord, int points0, int points1, int points2) {
        int[] points = {points0, points1, points2};
        for (byte seat = 0; seat < 3; seat++) {
            PlayerSeat s = new PlayerSeat(seat);
            GameCanvas.playerWarlords[seat] = s;
            s.setLord(GameData.turnOrder[0][seat]);
            s.score = (short) points[seat];
            s.isLandlord = seat == landlord;
            s.partnerSeat = (byte) (seat == landlord ? -1 : 3 - seat - landlord);
        }
        for (int i = GameData.cityTable.length - 1; i >= 0; i--) {
            CityObject city = new CityObject();
            int[] row = GameData.cityTable[i];
            city.init((byte) row[0], row[1], row[2], i, row[4], row[5]);
            GameCanvas.cityObjects[i] = city;
            GameCanvas.playerWarlords[PlayerSeat.seatOfLord[city.owner]].cities.addElement(city);
        }
        GameCanvas.chapterIndex = 0;
    }

    static void roundEnds(int lastActive, int pointValue) {
        BattleScene.winnerSeat = lastActive;
        BattleScene.pointValue = (short) pointValue;
        GameCanvas.setThirdState((byte) 0);
        BattleScene.updateCampaignResult();
    }

    static CityObject lastCity(int seat) {
        return (CityObject) GameCanvas.playerWarlords[seat].cities.lastElement();
    }

    static int cities(int seat) {
        return GameCanvas.playerWarlords[seat].cities.size();
    }

    @Test
    public void citiesAndWarriorsMoveFromTheLosersToTheWinner() {
        Phone.start();
        Phone.waitForState(13, 30000);

        // Cao Cao (seat 1) wins as landlord and Liu Bei drops to 0: the stronger of the other two
        // lords takes the last city of each other seat, Liu Bei's 13 and Sun Quan's 24.
        newMap(1, 2, 5, 3);
        roundEnds(1, 2);
        assertEquals(0, GameCanvas.playerWarlords[0].score);
        assertEquals(9, GameCanvas.playerWarlords[1].score);
        assertEquals(1, GameCanvas.playerWarlords[2].score);
        assertEquals(2, Phone.third());
        assertEquals(10, cities(0));
        assertEquals(15, cities(1));
        assertEquals(8, cities(2));
        CityObject sunCity = (CityObject) GameCanvas.playerWarlords[1].cities.elementAt(13);
        assertEquals(24, sunCity.cityIndex);
        assertEquals(1, sunCity.owner);
        assertEquals(13, lastCity(1).cityIndex);
        assertEquals(1, lastCity(1).owner);
        assertEquals(-1, GameCanvas.warriorSlotIds[0]);
        assertEquals(-1, GameCanvas.warriorSlotIds[1]);

        // Liu Bei wins as landlord and both lords drop to 0: he takes Cao Cao's city 0, whose
        // warrior 13 is not his and stays, and Sun Quan's city 24, whose warrior 2 joins him once.
        newMap(0, 3, 1, 1);
        roundEnds(0, 1);
        assertEquals(5, GameCanvas.playerWarlords[0].score);
        assertEquals(2, Phone.third());
        assertEquals(13, cities(0));
        assertEquals(12, cities(1));
        assertEquals(8, cities(2));
        CityObject caoCity = (CityObject) GameCanvas.playerWarlords[0].cities.elementAt(11);
        assertEquals(0, caoCity.cityIndex);
        assertEquals(0, caoCity.owner);
        assertEquals(13, caoCity.warriorId);
        assertEquals(24, lastCity(0).cityIndex);
        assertEquals(0, lastCity(0).owner);
        assertEquals(-1, lastCity(0).warriorId);
        assertEquals(-1, GameCanvas.warriorSlotIds[0]);
        assertEquals(2, GameCanvas.warriorSlotIds[1]);

        // A lord down to a single city keeps it.
        newMap(0, 3, 1, 1);
        while (cities(2) > 1) {
            GameCanvas.playerWarlords[2].cities.removeElementAt(0);
        }
        roundEnds(0, 1);
        assertEquals(12, cities(0));
        assertEquals(1, cities(2));

        // Liu Bei and his partner win while the landlord has points left: the battle goes on, no
        // city moves.
        newMap(2, 3, 3, 9);
        roundEnds(0, 2);
        assertEquals(1, Phone.third());
        assertEquals(5, GameCanvas.playerWarlords[0].score);
        assertEquals(5, GameCanvas.playerWarlords[1].score);
        assertEquals(5, GameCanvas.playerWarlords[2].score);
        assertEquals(11, cities(0));
        assertEquals(13, cities(1));
        assertEquals(9, cities(2));
    }
}
