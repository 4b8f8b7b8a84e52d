package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    @Test
    public void winAgainstTheComputer() throws Exception {
        Phone p = Phone.start();
        try {
            long t = System.currentTimeMillis();
            p.newGame(0);
            System.out.println("placement " + (System.currentTimeMillis() - t));
            p.placeFleet();
            System.out.println("placed " + (System.currentTimeMillis() - t));
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 10; c++) {
                    if (ShipPlacer.cpuBoard[r][c] == 1) {
                        p.fireAt(r, c);
                    }
                }
            }
            p.waitScreen(p.canvas().messageForm);
            System.out.println("won " + (System.currentTimeMillis() - t) + " " + p.text());
        } finally {
            p.exit();
        }
    }
}
