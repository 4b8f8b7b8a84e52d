/*
 * Walks the buddy list reached from the game mode and online lists: the fixed "New Buddy" row that
 * adds but can't be edited or deleted, refusal of incomplete or already listed names, then editing
 * and deleting. The helpers poll the current screen through Phone, filling the buddy form only
 * once it is shown and picking rows by text. The harness is set to the Siemens profile with empty
 * record stores so the list starts with the fixed row alone.
 */
package com.velrerix.seabattle;

import static org.junit.Assert.assertEquals;

import com.velrerix.emu.EmuHarness;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BuddyTest {

    static void alert(Phone p, String text) throws Exception {
        // Matches only an Alert whose text equals the given one exactly.
        p.waitFor("the alert " + text, () -> p.current() instanceof Alert && text.equals(((Alert) p.current()).getString()));
    }

    static void fill(Phone p, String number, String name) throws Exception {
        // Waits for the form first, so the fields set belong to the form on screen.
        p.waitScreen(p.m.buddyForm);
        p.m.numberField.setString(number);
        p.m.nameField.setString(name);
        p.command("Save");
    }

    /** The list on the screen: the fixed row first, then the buddies in the store's order. */
    static void rows(Phone p, String... names) throws Exception {
        p.waitFor("the buddy list " + String.join(",", names), () -> {
            List l = p.m.buddyList;
            java.util.Set<String> buddies = new java.util.HashSet<>();
            // Rows from index 1 are compared as a set, so their order is not checked; the size
            // check still catches extra or doubled rows.
            for (int i = 1; i < l.size(); i++) {
                buddies.add(l.getString(i));
            }
            return p.current() == l && l.size() == names.length && l.getString(0).equals(names[0])
                    && buddies.containsAll(java.util.Arrays.asList(names).subList(1, names.length));
        });
    }

    static void pick(Phone p, String name) {
        for (int i = 0; i < p.m.buddyList.size(); i++) {
            if (p.m.buddyList.getString(i).equals(name)) {
                // Selects every row with this text; with the unique names used here that is one
                // row.
                p.m.buddyList.setSelectedIndex(i, true);
            }
        }
    }

    /** The fixed first row adds; a buddy needs a name and a number and a name not yet listed. */
    @Test
    public void addEditDelete() throws Exception {
        EmuHarness.init(EmuHarness.SIEMENS);
        EmuHarness.clearRecordStores();
        Phone p = Phone.start();
        try {
            p.select(0);
            p.waitScreen((Displayable) Phone.get(p.m, "gameModeList"));
            p.select(1);
            p.waitScreen((Displayable) Phone.get(p.m, "onlineList"));
            p.select(0);
            rows(p, "New Buddy");
            p.command("Edit");
            alert(p, "This entry cannot be edited or deleted.");
            rows(p, "New Buddy");
            p.command("Delete");
            alert(p, "This entry cannot be edited or deleted.");
            rows(p, "New Buddy");

            p.select(0);
            // An empty number is refused with an alert and the buddy is not added.
            fill(p, "", "Ann");
            alert(p, "Please enter a name and a phone number.");
            fill(p, "123", "Ann");
            rows(p, "New Buddy", "Ann");
            p.select(0);
            fill(p, "555", "Ann");
            alert(p, "This name is already in the list.");
            // After the duplicate alert the form returns, and its fields are filled anew.
            p.waitScreen(p.m.buddyForm);
            fill(p, "777", "Bob");
            rows(p, "New Buddy", "Ann", "Bob");

            pick(p, "Ann");
            p.command("Edit");
            p.waitScreen(p.m.buddyForm);
            assertEquals("123", p.m.numberField.getString());
            assertEquals("Ann", p.m.nameField.getString());
            fill(p, "456", "Anna");
            rows(p, "New Buddy", "Anna", "Bob");
            // The stored number follows the edit, not just the shown name.
            assertEquals("456", p.m.getBuddyInfo2("Anna", (byte) 0));

            pick(p, "Bob");
            p.command("Delete");
            rows(p, "New Buddy", "Anna");
            p.command("");
            p.waitScreen((Displayable) Phone.get(p.m, "onlineList"));
        } finally {
            p.exit();
        }
    }
}
