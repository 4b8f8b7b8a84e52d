/*
 * Builds and drives the menu front end of a naval battle game as a MIDlet base class: a tree of
 * lists and forms, buddy and settings storage in one record store, and MIDI sound effects. The
 * constructor loads strings, icons and commands through initComponents and wires each screen it
 * builds to commandAction. commandAction routes each command by the displayable it came from, then
 * either switches screens or calls the abstract hooks a subclass supplies for starting, hosting,
 * joining and stopping games. Record 1 of the store holds a string of '0'/'1' flags for music,
 * backlight and vibration, and the other records are buddy entries "name#info" found through
 * matches(), whose test depends on the shared matchMode and on the key set just before each
 * enumeration. currentDisplayable and quitExitsApp are set before the shared generalForm is shown,
 * so its back and exit commands know where to go, and initRecordStoreAndAudio must run before any
 * settings or buddy method touches recordStore.
 */
package com.velrerix.seabattle;

import com.siemens.mp.game.Light;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.lcdui.XListStateListener;
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet
        extends
            MIDlet
        implements
            CommandListener,
            XListStateListener,
            RecordFilter {
    private final char onChar = '1';
    private final char offChar = '0';
    protected boolean listenerOpened = false;
    protected boolean audioReady = false;
    /**
     * Chooses what the quit screen means: true shows string 26 and makes its exit command stop the
     * game loop and destroy the app; false shows string 27 and makes exit return to the main menu
     * through backToMenu.
     */
    public static boolean quitExitsApp = false;
    /**
     * Set from settings flag 0 by loadSettings, loadDefaultSettings and saveSettings2;
     * initRecordStoreAndAudio starts the theme only when it is true.
     */
    public static boolean musicEnabled = false;
    protected final byte STATE_MENU = 0;
    protected final byte STATE_SUBMENU = 1;
    /**
     * Labels filled by initComponents from LocalizedStrings. Their order fixes the row indices
     * that commandAction tests, e.g. mainMenuItems row 4 is quit and bluetoothItems row 0 is host.
     */
    protected static final String[] mainMenuItems = new String[5];
    protected static final String[] gameModeItems = new String[2];
    protected static final String[] onlineItems = new String[2];
    protected static final String[] rankItems = new String[3];
    protected static final String[] settingsItems = new String[3];
    protected static final String[] bluetoothItems = new String[2];
    /**
     * Icon arrays filled by initComponents in the same row order as the labels; a failed load
     * leaves that entry and every later one null.
     */
    protected static final Image[] mainMenuIcons = new Image[5];
    protected static final Image[] gameModeIcons = new Image[2];
    protected static final Image[] onlineIcons = new Image[2];
    protected static final Image[] rankIcons = new Image[3];
    protected Command returnCommand;
    protected Command saveCommand;
    protected Command editBuddyCommand;
    protected Command deleteBuddyCommand;
    protected Command infoCommand;
    protected Command toggleCommand;
    protected Command selectBuddyCommand;
    private Command exitCommand;
    private Command backCommand;
    private Command settingsBackCommand;
    /**
     * 1 when the buddy form adds a new entry, 2 when it edits selectedBuddy; the save branch of
     * commandAction switches on it.
     */
    private byte buddyMode;
    private final byte MODE_SUB_RANK = 1;
    private final byte MODE_SUB_ONLINE = 2;
    private Image appIcon;
    protected Image captainImage;
    protected List mainMenu;
    protected List buddyList;
    protected List deviceList;
    protected List bluetoothList;
    private List gameModeList;
    private List onlineList;
    private List rankList;
    private XList settingsList;
    /**
     * One shared config for the settings XList, created when the class loads.
     */
    private static final XListConfig settingsConfig = new XListConfig();
    private Form generalForm;
    public javax.microedition.lcdui.Form buddyForm;
    protected TextField nameField;
    protected TextField numberField;
    protected Display display;
    /**
     * Screen the shared generalForm returns to on back or return. It is set just before the help,
     * about and quit screens are shown, and being static it is shared by every instance.
     */
    protected static Displayable currentDisplayable;
    /**
     * 1 while the player is in the menus, 2 once a game path is chosen from the rank or online
     * list; handleSoftKey reads it to decide what the soft keys do.
     */
    private byte menuState = 1;
    protected String selectedBuddy;
    /**
     * Stays null until initRecordStoreAndAudio opens it; settings use record 1 and buddies use the
     * other records.
     */
    protected RecordStore recordStore;
    private Player themePlayer;
    private Player boomPlayer;
    private Player splashPlayer;
    private VolumeControl themeVolume;
    private VolumeControl boomVolume;
    private VolumeControl splashVolume;
    /**
     * Row last highlighted in settingsList, as reported by highlightStateChanged; toggleCommand
     * flips that row. It is held as a byte, which is enough for the three settings rows.
     */
    private byte highlightedIndex = 0;
    /**
     * Keys that matches() compares against, one per matchMode: searchKey (compared with info) for
     * 0, newBuddyName for 1, lookupName for 2, removeName for 3.
     */
    public String newBuddyName = null;
    private String searchKey = null;
    private String lookupName = null;
    private String removeName = null;
    /**
     * Selects which comparison matches() makes; each caller sets it together with its key right
     * before calling enumerateRecords with this filter.
     */
    byte matchMode;
    /**
     * Shared by showBuddyList2, addBuddy and getBuddyInfo2. showBuddyList2 destroys it after
     * listing, and getBuddyInfo2 replaces it with a filtered one.
     */
    private RecordEnumeration buddyEnumeration;

    public GameMidlet() {
        this.log("[BaseMidlet]: BaseMIDlet()");
        try {
            // An image load failure is only logged, which leaves appIcon and captainImage null;
            // the headline icons and the quit screen image then receive null.
            this.appIcon = Image.createImage("/res/images/sBIcon.png");
            this.captainImage = Image.createImage("/res/images/captain.png");
        } catch (Exception e) {
            this.log("[BaseMIDlet]: ERROR CREATING IMAGES");
        }
        // Created before initComponents, whose command labels, field labels and menu texts all
        // come from LocalizedStrings.getString.
        new LocalizedStrings();
        // Must run before the lists are built, because the label arrays, icon arrays and commands
        // it fills are passed straight to the List constructors and addCommand.
        this.initComponents();
        try {
            this.menuState = 1;
            this.display = Display.getDisplay(this);
            // List type 3 is IMPLICIT, so choosing a row fires List.SELECT_COMMAND into
            // commandAction with the row available from getSelectedIndex.
            this.mainMenu = new List(LocalizedStrings.getString(32), 3,
                    mainMenuItems, mainMenuIcons);
            this.mainMenu.addCommand(this.returnCommand);
            this.mainMenu.setCommandListener(this);
            this.setHeadlineIcon(this.mainMenu);
            this.gameModeList = new List(LocalizedStrings.getString(23), 3,
                    gameModeItems, gameModeIcons);
            this.gameModeList.addCommand(this.infoCommand);
            this.gameModeList.addCommand(this.returnCommand);
            this.gameModeList.setCommandListener(this);
            this.setHeadlineIcon(this.gameModeList);
            this.onlineList = new List(LocalizedStrings.getString(22), 3,
                    onlineItems, onlineIcons);
            this.onlineList.addCommand(this.infoCommand);
            this.onlineList.addCommand(this.returnCommand);
            this.onlineList.setCommandListener(this);
            this.setHeadlineIcon(this.onlineList);
            // XList type 2 is MULTIPLE, one check box per row; rows 0, 1 and 2 map to the music,
            // backlight and vibration flags read and written by loadSettings and saveSettings2.
            this.settingsList = new XList(LocalizedStrings.getString(1), 2,
                    settingsItems, null, settingsConfig);
            this.settingsList.addCommand(this.settingsBackCommand);
            this.settingsList.addCommand(this.toggleCommand);
            this.settingsList.addCommand(this.returnCommand);
            this.settingsList.setCommandListener(this);
            this.settingsList.setXListStateListener(this);
            this.setHeadlineIcon(this.settingsList);
            this.rankList = new List(LocalizedStrings.getString(21), 3,
                    rankItems, rankIcons);
            this.rankList.addCommand(this.returnCommand);
            // Row 0 is preselected, so the first rank is highlighted when the list first opens.
            this.rankList.setSelectedIndex(0, true);
            this.rankList.setCommandListener(this);
            this.setHeadlineIcon(this.rankList);
            // generalForm is reused for help, about, quit and error screens. It starts with no
            // commands, and each show method removes old ones and adds its own.
            this.generalForm = new Form(" ");
            this.clearGeneralFormCommands();
            this.generalForm.setCommandListener(this);
            this.setHeadlineIcon(this.generalForm);
            this.buddyForm = new javax.microedition.lcdui.Form(LocalizedStrings.getString(31));
            this.buddyForm.setCommandListener(this);
            this.setHeadlineIcon(this.buddyForm);
            // Created empty; showBuddyList2 fills it each time it is shown, with an add entry at
            // row 0.
            this.buddyList = new List(LocalizedStrings.getString(37), 3);
            this.buddyList.addCommand(this.returnCommand);
            this.buddyList.addCommand(this.editBuddyCommand);
            this.buddyList.addCommand(this.deleteBuddyCommand);
            this.buddyList.setCommandListener(this);
            this.setHeadlineIcon(this.buddyList);
            this.bluetoothList = new List(LocalizedStrings.getString(60), 3,
                    bluetoothItems, null);
            this.bluetoothList.addCommand(this.returnCommand);
            this.bluetoothList.setCommandListener(this);
            this.setHeadlineIcon(this.bluetoothList);
            // Starts with no rows; the index of whichever row is chosen goes to startMatch.
            this.deviceList = new List(LocalizedStrings.getString(60), 3);
            this.deviceList.addCommand(this.selectBuddyCommand);
            this.deviceList.addCommand(this.returnCommand);
            this.deviceList.setCommandListener(this);
            this.setHeadlineIcon(this.deviceList);
        } catch (SecurityException e) {
            this.log(new StringBuffer().append("[BaseMidlet]: BaseMIDlet(): Payment is not supported").append(e).toString());
            this.showError2("PAYMENT NOT SUPPORTED");
        } catch (Exception e) {
            this.log(new StringBuffer().append("[BaseMidlet]: BaseMIDlet(): Could not load application").append(e).toString());
            this.showError2("APPLICATION_LOAD_ERROR");
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        this.log("[BaseMidlet]: commandAction()");
        try {
            // returnCommand is created with type 2 (Command.BACK), so on every screen it navigates
            // back rather than confirming. On the main menu, going back means the quit screen in
            // quitExitsApp mode.
            if (command == this.returnCommand) {
                if (displayable == this.mainMenu) {
                    currentDisplayable = this.mainMenu;
                    quitExitsApp = true;
                    this.showQuitScreen();
                } else if (displayable == this.gameModeList) {
                    this.display.setCurrent(this.mainMenu);
                } else if (displayable == this.onlineList) {
                    this.display.setCurrent(this.gameModeList);
                } else if (displayable == this.rankList) {
                    this.display.setCurrent(this.mainMenu);
                } else if (displayable == this.settingsList) {
                    this.display.setCurrent(this.mainMenu);
                } else if (displayable == this.buddyForm) {
                    this.display.setCurrent(this.buddyList);
                } else if (displayable == this.buddyList || displayable == this.bluetoothList) {
                    this.display.setCurrent(this.onlineList);
                } else if (displayable == this.generalForm) {
                    // Returns to whichever screen set currentDisplayable before generalForm was
                    // shown.
                    this.display.setCurrent(currentDisplayable);
                }
            } else if (command == this.settingsBackCommand && displayable == this.generalForm) {
                // The title is reset because generalForm is reused with a different title on each
                // screen.
                this.generalForm.setTitle(" ");
                this.display.setCurrent(currentDisplayable);
            } else if (command == List.SELECT_COMMAND && displayable == this.mainMenu) {
                // Rows follow mainMenuItems: 0 game modes, 1 settings, 2 help text, 3 about, 4
                // quit. Help, about and quit set currentDisplayable first so generalForm can come
                // back to the main menu.
                int selectedIndex = this.mainMenu.getSelectedIndex();
                if (selectedIndex == 0) {
                    this.display.setCurrent(this.gameModeList);
                } else if (selectedIndex == 1) {
                    this.display.setCurrent(this.settingsList);
                } else if (selectedIndex == 2) {
                    currentDisplayable = this.mainMenu;
                    this.showGeneralForm2(LocalizedStrings.getString(54), LocalizedStrings.getString(57));
                } else if (selectedIndex == 3) {
                    currentDisplayable = this.mainMenu;
                    this.showAboutUs2();
                } else if (selectedIndex == 4) {
                    quitExitsApp = true;
                    currentDisplayable = this.mainMenu;
                    this.showQuitScreen();
                }
            } else if (command == List.SELECT_COMMAND && displayable == this.rankList) {
                // Rows 0, 1 and 2 set the computer difficulty to 'r', 'n' and 'e' and load the
                // matching portrait into captainImage, which the quit screen shows later. An image
                // load failure throws to the outer catch and ends in showError2.
                this.captainImage = null;
                if (this.rankList.getSelectedIndex() == 0) {
                    ComputerPlayer.difficulty = 'r';
                    this.captainImage = Image.createImage("/res/images/captain.png");
                }
                if (this.rankList.getSelectedIndex() == 1) {
                    ComputerPlayer.difficulty = 'n';
                    this.captainImage = Image.createImage("/res/images/commodore.png");
                }
                if (this.rankList.getSelectedIndex() == 2) {
                    ComputerPlayer.difficulty = 'e';
                    this.captainImage = Image.createImage("/res/images/admiral.png");
                }
                // menuState switches to 2 before startGameSetup runs, so handleSoftKey uses its
                // in-game rules from here on.
                this.menuState = 2;
                this.startGameSetup();
            } else if (displayable == this.onlineList) {
                if (command == List.SELECT_COMMAND) {
                    if (this.onlineList.getSelectedIndex() == 0) {
                        this.showBuddyList2();
                    } else if (this.onlineList.getSelectedIndex() == 1) {
                        // Index 1 sets difficulty 'b' before the Bluetooth list is shown.
                        ComputerPlayer.difficulty = 'b';
                        this.display.setCurrent(this.bluetoothList);
                    }
                    // menuState becomes 2 for either row, before any game is started.
                    this.menuState = 2;
                } else if (command == this.infoCommand) {
                    currentDisplayable = this.onlineList;
                    this.showGeneralForm2(LocalizedStrings.getString(54), LocalizedStrings.getString(58));
                }
            } else if (displayable == this.gameModeList) {
                // Row 0 leads to the rank list for a single game, row 1 to the online list;
                // infoCommand shows help text 59 with back to this list.
                if (command == List.SELECT_COMMAND) {
                    if (this.gameModeList.getSelectedIndex() == 0) {
                        this.display.setCurrent(this.rankList);
                    } else if (this.gameModeList.getSelectedIndex() == 1) {
                        this.display.setCurrent(this.onlineList);
                    }
                } else if (command == this.infoCommand) {
                    currentDisplayable = this.gameModeList;
                    this.showGeneralForm2(LocalizedStrings.getString(54), LocalizedStrings.getString(59));
                }
            }
            // This if-chain is separate from the one above. An returnCommand on buddyList has already
            // been handled there, and this chain handles only the list's own commands.
            if (displayable == this.buddyList) {
                if (command == List.SELECT_COMMAND) {
                    // Row 0 is the add entry that showBuddyList2 puts first. It opens the form
                    // empty in add mode; adding a command the form already has changes nothing, so
                    // repeated visits do not duplicate commands.
                    if (this.buddyList.getSelectedIndex() == 0) {
                        this.buddyForm.setTitle(LocalizedStrings.getString(32));
                        this.buddyMode = 1;
                        this.buddyForm.deleteAll();
                        this.numberField.setString("");
                        this.nameField.setString("");
                        this.buddyForm.append(this.numberField);
                        this.buddyForm.append(this.nameField);
                        this.buddyForm.addCommand(this.saveCommand);
                        this.buddyForm.addCommand(this.returnCommand);
                        this.display.setCurrent(this.buddyForm);
                    } else {
                        // Any other row names a stored buddy, which the subclass invites through
                        // inviteBuddy.
                        this.selectedBuddy = this.buddyList.getString(this.buddyList.getSelectedIndex());
                        this.inviteBuddy();
                    }
                } else if (command == this.editBuddyCommand) {
                    // Row 0 is the add entry, not a buddy, so edit and delete refuse it with
                    // string 28 for 2 seconds.
                    if (this.buddyList.getSelectedIndex() == 0) {
                        this.showAlert(LocalizedStrings.getString(28), 2000, this.buddyList);
                    } else {
                        this.selectedBuddy = this.buddyList.getString(this.buddyList.getSelectedIndex());
                        this.buddyMode = 2;
                        this.buddyForm.setTitle(LocalizedStrings.getString(32));
                        this.buddyForm.deleteAll();
                        // Prefills the number field with getBuddyInfo2 field 0, the trimmed text
                        // after '#' in the buddy's stored record.
                        this.numberField.setString(this.getBuddyInfo2(this.selectedBuddy, (byte) 0));
                        this.nameField.setString(this.selectedBuddy);
                        this.buddyForm.append(this.numberField);
                        this.buddyForm.append(this.nameField);
                        this.buddyForm.addCommand(this.saveCommand);
                        this.buddyForm.addCommand(this.returnCommand);
                        this.display.setCurrent(this.buddyForm);
                    }
                } else if (command == this.deleteBuddyCommand) {
                    // The name is read before the row 0 check, but only rows other than 0 are
                    // passed to removeBuddy2.
                    this.selectedBuddy = this.buddyList.getString(this.buddyList.getSelectedIndex());
                    if (this.buddyList.getSelectedIndex() == 0) {
                        this.showAlert(LocalizedStrings.getString(28), 2000, this.buddyList);
                    } else {
                        this.removeBuddy2(this.selectedBuddy);
                    }
                }
            } else if (command == this.saveCommand && displayable == this.buddyForm) {
                String name = this.nameField.getString();
                String info = this.numberField.getString();
                switch (this.buddyMode) {
                    // Adding needs both fields non-empty and a name not already stored; each
                    // failure shows an alert on the form for 2 seconds and stores nothing.
                    case 1: {
                        if (name.equals("") || info.equals("")) {
                            this.showAlert(LocalizedStrings.getString(29), 2000, this.buddyForm);
                            break;
                        }
                        if (!this.isNotInList(name)) {
                            this.showAlert(LocalizedStrings.getString(30), 2000, this.buddyForm);
                            break;
                        }
                        if (name.equals("") || info.equals("") || !this.isNotInList(name)) break;
                        this.addBuddy(name, info);
                        break;
                    }
                    // Editing checks only that both fields are non-empty; editBuddy then
                    // overwrites the record found by the old name in selectedBuddy.
                    case 2: {
                        if (name.equals("") || info.equals("")) {
                            this.showAlert(LocalizedStrings.getString(29), 2000, this.buddyForm);
                            break;
                        }
                        if (name.equals("") || info.equals("")) break;
                        this.editBuddy(name, info, this.selectedBuddy);
                    }
                }
            } else if (displayable == this.bluetoothList) {
                // Row 0 hosts and row 1 joins through the subclass hooks.
                if (command == List.SELECT_COMMAND) {
                    if (this.bluetoothList.getSelectedIndex() == 0) {
                        this.hostBluetoothGame();
                    } else if (this.bluetoothList.getSelectedIndex() == 1) {
                        this.joinBluetoothGame();
                    }
                }
            } else if (displayable == this.deviceList) {
                // Both the list's own select and selectBuddyCommand start the match, passing the
                // row index cast to byte.
                if (command == List.SELECT_COMMAND || command == this.selectBuddyCommand) {
                    this.startMatch((byte) this.deviceList.getSelectedIndex());
                }
            } else if (command == this.settingsBackCommand && displayable == this.settingsList) {
                // A save failure is only logged, and the main menu is shown either way.
                try {
                    this.saveSettings2();
                } catch (Exception e) {
                    this.log(new StringBuffer().append("[BaseMidlet]: saveSettings(): ERROR: ").append(e).toString());
                }
                this.display.setCurrent(this.mainMenu);
            } else if (command == this.toggleCommand && displayable == this.settingsList) {
                // The toggle command carries no row, so it flips the check box of the row last
                // reported by highlightStateChanged.
                this.settingsList.setSelectedIndex(this.highlightedIndex, !this.settingsList.isSelected(this.highlightedIndex));
            } else if (command == this.exitCommand && displayable == this.generalForm) {
                // Exit on the quit screen either ends the app or, in a game, returns to the menu
                // through backToMenu, depending on quitExitsApp.
                if (quitExitsApp) {
                    this.stopGameLoop();
                    this.destroyApp(true);
                    this.log("Destroyed");
                } else {
                    this.backToMenu();
                    this.display.setCurrent(this.mainMenu);
                }
            } else if (command == this.backCommand && displayable == this.generalForm) {
                // Back on the quit screen returns to the screen stored in currentDisplayable.
                this.display.setCurrent(currentDisplayable);
            }
        } catch (Exception e) {
            // Any exception while handling a command ends in showError2, which shows the message
            // and destroys the app.
            this.log(new StringBuffer().append("ERROR:------------------------>").append(e).toString());
            this.showError2("APPLICATION_ERROR");
        }
    }

    /**
     * Called by the XList as the highlight moves between rows; index is narrowed to byte for
     * highlightedIndex.
     */
    public void highlightStateChanged(XList list, int index) {
        this.highlightedIndex = (byte) index;
    }

    /**
     * Command types are MIDP constants: 2 BACK, 4 OK, 5 HELP. nameField allows any text
     * (constraint 0) and numberField phone-number text (constraint 3), each up to 20 characters.
     */
    public void initComponents() {
        this.returnCommand = new Command("", 2, 1);
        this.saveCommand = new Command(LocalizedStrings.getString(18), 4, 1);
        this.editBuddyCommand = new Command(LocalizedStrings.getString(17), 4, 1);
        this.deleteBuddyCommand = new Command(LocalizedStrings.getString(19), 4, 1);
        this.infoCommand = new Command(LocalizedStrings.getString(2), 5, 1);
        this.toggleCommand = new Command(LocalizedStrings.getString(14), 4, 1);
        this.backCommand = new Command(LocalizedStrings.getString(40), 2, 2);
        // These three commands use the extended Command that also carries a center key icon.
        this.exitCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(39), 4, 1, Resource.getCenterKeyIcon(1));
        this.selectBuddyCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(20), 4, 1, Resource.getCenterKeyIcon(3));
        this.settingsBackCommand = new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(38), 4, 1, Resource.getCenterKeyIcon(1));
        this.nameField = new TextField(LocalizedStrings.getString(16), "", 20, 0);
        this.numberField = new TextField(LocalizedStrings.getString(53), "", 20, 3);
        // The string ids are not sequential, e.g. quit is id 50 and Bluetooth is id 60, so the ids
        // and array rows must be kept in step by hand.
        GameMidlet.mainMenuItems[0] = LocalizedStrings.getString(0);
        GameMidlet.mainMenuItems[1] = LocalizedStrings.getString(1);
        GameMidlet.mainMenuItems[2] = LocalizedStrings.getString(2);
        GameMidlet.mainMenuItems[3] = LocalizedStrings.getString(3);
        GameMidlet.mainMenuItems[4] = LocalizedStrings.getString(50);
        GameMidlet.gameModeItems[0] = LocalizedStrings.getString(4);
        GameMidlet.gameModeItems[1] = LocalizedStrings.getString(5);
        GameMidlet.onlineItems[0] = LocalizedStrings.getString(9);
        GameMidlet.onlineItems[1] = LocalizedStrings.getString(60);
        GameMidlet.rankItems[0] = LocalizedStrings.getString(6);
        GameMidlet.rankItems[1] = LocalizedStrings.getString(7);
        GameMidlet.rankItems[2] = LocalizedStrings.getString(8);
        GameMidlet.settingsItems[0] = LocalizedStrings.getString(10);
        GameMidlet.settingsItems[1] = LocalizedStrings.getString(11);
        GameMidlet.settingsItems[2] = LocalizedStrings.getString(12);
        GameMidlet.bluetoothItems[0] = LocalizedStrings.getString(24);
        GameMidlet.bluetoothItems[1] = LocalizedStrings.getString(25);
        // All icons share one try, so the first failed load leaves that icon and every later one
        // null.
        try {
            GameMidlet.mainMenuIcons[0] = Image.createImage("/res/images/iconGame.png");
            GameMidlet.mainMenuIcons[1] = Image.createImage("/res/images/iconSettings.png");
            GameMidlet.mainMenuIcons[2] = Image.createImage("/res/images/iconHelp.png");
            GameMidlet.mainMenuIcons[3] = Image.createImage("/res/images/iconAbout.png");
            GameMidlet.mainMenuIcons[4] = Image.createImage("/res/images/iconQuit.png");
            GameMidlet.gameModeIcons[0] = Image.createImage("/res/images/iconSinglePlayer.png");
            GameMidlet.gameModeIcons[1] = Image.createImage("/res/images/iconMultiPlayer.png");
            GameMidlet.onlineIcons[0] = Image.createImage("/res/images/iconP2P.png");
            GameMidlet.onlineIcons[1] = Image.createImage("/res/images/iconBluetooth.png");
            GameMidlet.rankIcons[0] = Image.createImage("/res/images/iconCaptain.png");
            GameMidlet.rankIcons[1] = Image.createImage("/res/images/iconCommodore.png");
            GameMidlet.rankIcons[2] = Image.createImage("/res/images/iconAdmiral.png");
        } catch (Exception e) {
            this.log("Error Creating images.");
        }
    }

    /**
     * Puts appIcon in the headline of the given screen; the constructor calls it for each screen
     * it builds.
     */
    public void setHeadlineIcon(Displayable displayable) {
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(displayable, this.appIcon);
    }

    /**
     * Opens the store named "SeaBattle", creating it if needed, then loads or creates the settings
     * and starts the theme when music is on. Each step only logs its failure.
     */
    protected void initRecordStoreAndAudio() {
        try {
            this.recordStore = RecordStore.openRecordStore("SeaBattle", true);
        } catch (Exception e) {
            this.log(new StringBuffer().append("[BaseMidlet]: initialiseRecordStoreAndAudio(): ERROR OPENING RECORDSTORE: ").append(e).toString());
        }
        try {
            // A store with no records is new, so the defaults create record 1; otherwise the flags
            // are read from record 1.
            if (this.recordStore.getNumRecords() == 0) {
                this.loadDefaultSettings();
            } else {
                this.loadSettings();
            }
            if (musicEnabled) {
                this.playTheme();
            }
        } catch (Exception e) {
            this.log(new StringBuffer().append("initialiseRecordStoreAndAudio()").append(e).toString());
        }
    }

    protected void setBacklight(boolean bl) {
        if (!bl) {
            Light.setLightOff();
        } else {
            Light.setLightOn();
        }
    }

    protected void setVibration(boolean bl) {
    }

    /**
     * All three flags start off, so musicEnabled is left unchanged, the backlight is set off and
     * no box is checked. "000" is added as the store's first record, so it gets record id 1, the
     * id that loadSettings and saveSettings2 address.
     */
    public void loadDefaultSettings() throws Exception {
        this.log("loadDefaultSettings");
        boolean[] flagArray = new boolean[this.settingsList.size()];
        flagArray[0] = false;
        flagArray[1] = false;
        flagArray[2] = false;
        if (flagArray[0]) {
            musicEnabled = true;
        }
        this.setBacklight(flagArray[1]);
        this.setVibration(flagArray[2]);
        this.settingsList.setSelectedFlags(flagArray);
        this.recordStore.addRecord("000".getBytes(), 0, "000".getBytes().length);
    }

    /**
     * Reads record 1 into a 10-byte buffer and maps character i to flag i: '1' sets it, '0' clears
     * it, and any other character leaves it false. For example, "101" gives music on, backlight
     * off and vibration on.
     */
    public void loadSettings() throws Exception {
        this.log("loadSettings");
        boolean[] flagArray = new boolean[this.settingsList.size()];
        byte[] buffer = new byte[10];
        this.recordStore.getRecord(1, buffer, 0);
        String record = new String(buffer);
        for (int i = 0; i < flagArray.length; ++i) {
            if (record.charAt(i) == '0') {
                flagArray[i] = false;
                continue;
            }
            if (record.charAt(i) != '1') continue;
            flagArray[i] = true;
        }
        // This can only turn music on; a cleared flag leaves musicEnabled as it was.
        if (flagArray[0]) {
            musicEnabled = true;
        }
        this.setBacklight(flagArray[1]);
        this.setVibration(flagArray[2]);
        this.settingsList.setSelectedFlags(flagArray);
    }

    /**
     * Reads the check boxes and writes one character per flag in row order, e.g. music and
     * vibration checked with backlight off gives "101".
     */
    public void saveSettings2() throws Exception {
        this.log("saveSettings");
        String record = new String();
        StringBuffer stringBuffer = new StringBuffer();
        boolean[] flagArray = new boolean[this.settingsList.size()];
        this.settingsList.getSelectedFlags(flagArray);
        for (int i = 0; i < flagArray.length; ++i) {
            if (flagArray[i]) {
                stringBuffer.append('1');
                continue;
            }
            if (flagArray[i]) continue;
            stringBuffer.append('0');
        }
        // Turning music off closes all players. Turning it on only sets the flag and does not
        // start the theme here.
        if (flagArray[0]) {
            musicEnabled = true;
        } else {
            musicEnabled = false;
            this.closeAudio();
        }
        this.setBacklight(flagArray[1]);
        this.setVibration(flagArray[2]);
        record = stringBuffer.toString();
        // Record 1 is overwritten in place, so the settings record keeps its id.
        this.recordStore.setRecord(1, record.getBytes(), 0, record.getBytes().length);
    }

    /**
     * Creates a new MIDI player from the theme resource on each call, prefetches it, sets volume
     * 100 and starts it; any failure is dropped without a log.
     */
    public void playTheme() {
        try {
            this.themePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/audio/theme.mid"), "audio/midi");
            this.themePlayer.prefetch();
            this.themeVolume = (VolumeControl)this.themePlayer.getControl("VolumeControl");
            this.themeVolume.setLevel(100);
            this.themePlayer.start();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Plays the splash effect on a new player each call at volume 100; failures are logged and the
     * effect is skipped.
     */
    public void playSplash() {
        try {
            // the last splash's player is released before the next one
            if (this.splashPlayer != null) this.splashPlayer.close();
            this.splashPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/audio/splash.mid"), "audio/midi");
            this.splashPlayer.prefetch();
            this.splashVolume = (VolumeControl)this.splashPlayer.getControl("VolumeControl");
            this.splashVolume.setLevel(100);
            this.splashPlayer.start();
        } catch (Exception exception) {
            this.log(new StringBuffer().append("AUDIO_ERROR").append(exception).toString());
        }
    }

    /**
     * Plays the explosion effect the same way playSplash plays its sound, on its own player and
     * volume control.
     */
    public void playBoom() {
        try {
            // the last boom's player is released before the next one
            if (this.boomPlayer != null) this.boomPlayer.close();
            this.boomPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/audio/boom.mid"), "audio/midi");
            this.boomPlayer.prefetch();
            this.boomVolume = (VolumeControl)this.boomPlayer.getControl("VolumeControl");
            this.boomVolume.setLevel(100);
            this.boomPlayer.start();
        } catch (Exception exception) {
            this.log(new StringBuffer().append("AUDIO_ERROR").append(exception).toString());
        }
    }

    /**
     * All three closes share one try, so the first failure skips the closes after it; a player
     * never made (null) is passed over.
     */
    public void closeAudio() {
        try {
            if (this.themePlayer != null) this.themePlayer.close();
            if (this.boomPlayer != null) this.boomPlayer.close();
            if (this.splashPlayer != null) this.splashPlayer.close();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Resets the shared form: removes its items and all four commands, then adds only
     * settingsBackCommand and returnCommand, so leftovers from the quit screen do not remain. Both
     * commands return to currentDisplayable, which the caller sets first.
     */
    protected void showGeneralForm2(String title, String text) {
        this.log("[BaseMidlet]: showGeneralForm()");
        this.generalForm.deleteAll();
        this.clearGeneralFormCommands();
        this.generalForm.addCommand(this.settingsBackCommand);
        this.generalForm.addCommand(this.returnCommand);
        this.generalForm.setTitle(title);
        this.generalForm.append(text);
        this.display.setCurrent(this.generalForm);
    }

    /**
     * A missing about image is only logged, and the ImageItem then gets null. Layout 3 is
     * LAYOUT_CENTER. Back returns to currentDisplayable, which the main menu sets first.
     */
    protected void showAboutUs2() {
        this.log("[BaseMidlet]: showAboutUs()");
        Image image = null;
        try {
            image = Image.createImage("/res/images/aboutus.png");
        } catch (Exception exception) {
            this.log("about us");
        }
        this.generalForm.deleteAll();
        this.generalForm.setTitle(LocalizedStrings.getString(3));
        ImageItem imageItem = new ImageItem(null, image, 3, null);
        this.generalForm.appendStaticItem(imageItem);
        this.clearGeneralFormCommands();
        this.generalForm.addCommand(this.settingsBackCommand);
        this.generalForm.addCommand(this.returnCommand);
        this.display.setCurrent(this.generalForm);
    }

    /**
     * Shows the message under title 69 with only returnCommand left, then blocks the calling
     * thread for 1.5 seconds and calls destroyApp(true). It is reached from the constructor and
     * from any failure in commandAction.
     */
    public void showError2(String message) {
        this.log("[BaseMidlet]: showError()");
        this.showGeneralForm2(LocalizedStrings.getString(69), message);
        this.generalForm.removeCommand(this.settingsBackCommand);
        try {
            Thread.sleep(1500L);
            this.destroyApp(true);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Shows the alert for timeout milliseconds, then returns to the given displayable.
     */
    public void showAlert(String text, int timeout, Displayable next) {
        Alert alert = new Alert("");
        alert.setString(text);
        alert.setTimeout(timeout);
        this.display.setCurrent(alert, next);
    }

    /**
     * Removing a command the form lacks is ignored by MIDP, so this can run before every reuse of
     * generalForm whatever it last showed.
     */
    public void clearGeneralFormCommands() {
        this.generalForm.removeCommand(this.settingsBackCommand);
        this.generalForm.removeCommand(this.returnCommand);
        this.generalForm.removeCommand(this.exitCommand);
        this.generalForm.removeCommand(this.backCommand);
    }

    /**
     * Rebuilds the list from scratch: row 0 is the add entry (string 31), then one row per buddy
     * name in the enumeration's order, skipping record 1.
     */
    public void showBuddyList2() {
        int id = 0;
        this.log("--------------------------------->showBuddyList()");
        this.buddyList.deleteAll();
        this.buddyList.append(LocalizedStrings.getString(31), null);
        try {
            // No filter and no comparator, so every record is returned and the list follows the
            // store's own order.
            this.buddyEnumeration = this.recordStore.enumerateRecords(null, null, true);
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[Base MIDlet]: showBuddyList()").append(exception).toString());
        }
        while (this.buddyEnumeration.hasNextElement()) {
            try {
                id = this.buddyEnumeration.nextRecordId();
                this.log(new StringBuffer().append("ID: ").append(id).toString());
                // record 1 holds the settings
                if (id == 1) continue;
                // Each record is read into a 100-byte buffer. The name is the text before the
                // first '#', so "Ann#555" lists as Ann, and a record with no '#' throws at
                // substring and is skipped by the catch.
                byte[] buffer = new byte[100];
                this.recordStore.getRecord(id, buffer, 0);
                String record = new String(buffer);
                int pos = record.indexOf("#");
                String name = record.substring(0, pos);
                String info = record.substring(pos + 1, record.length()).trim();
                this.buddyList.append(name, null);
                continue;
            } catch (Exception exception) {
                this.log(new StringBuffer().append("[Base MIDlet]: showBuddyList()").append(exception).toString());
            }
        }
        this.display.setCurrent(this.buddyList);
        // The enumeration is destroyed only after the list is on screen.
        this.buddyEnumeration.destroy();
    }

    /**
     * Stores the entry as "name#info", e.g. name Ann with number 555 becomes "Ann#555", then
     * relists. It sets matchMode 1 with newBuddyName, the same key isNotInList uses.
     */
    public void addBuddy(String name, String info) {
        this.log("--------------------------------->addBuddyToList()");
        try {
            this.newBuddyName = name;
            this.matchMode = 1;
            byte[] data = new StringBuffer().append(name).append("#").append(info).toString().getBytes();
            this.recordStore.addRecord(data, 0, data.length);
            this.buddyEnumeration.rebuild();
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[SeaBattle]: addBuddyToList(): ERROR:--------------------->").append(exception).toString());
        }
        this.showBuddyList2();
    }

    /**
     * Filters with matches() mode 3 on removeName and deletes the first matching record, so with
     * duplicate names only one is removed. If none match, nextRecordId throws; that is only
     * logged, and the list is not refreshed.
     */
    public void removeBuddy2(String name) {
        try {
            this.removeName = name;
            this.matchMode = 3;
            RecordEnumeration recordEnumeration = this.recordStore.enumerateRecords(this, null, false);
            int id = recordEnumeration.nextRecordId();
            this.recordStore.deleteRecord(id);
            this.showBuddyList2();
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[Base MIDlet]:  removeBuddy(): ").append(exception).toString());
        }
    }

    /**
     * Finds the record id for oldName through getBuddyInfo2 field 1, then overwrites that record
     * with "name#info", keeping its id and its place in the list. An unknown oldName gives id 0,
     * which setRecord rejects; that is logged, and the list is still refreshed.
     */
    public void editBuddy(String name, String info, String oldName) {
        int id = Integer.parseInt(this.getBuddyInfo2(oldName, (byte) 1));
        String record = new String(new StringBuffer().append(name).append("#").append(info).toString());
        try {
            this.recordStore.setRecord(id, record.getBytes(), 0, record.getBytes().length);
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[BaseMIDlet]: Error:---------------->editBuddyList(): setRecord()").append(exception).toString());
        }
        this.showBuddyList2();
    }

    /**
     * Looks up the first record whose name equals the given name. field 0 returns its info; field 1
     * returns its record id as text; any other value returns "0". If no record matches, the id
     * stays 0 and the info stays null.
     */
    public String getBuddyInfo2(String name, byte field) {
        this.log("--------------------------------->getBuddyInfo()");
        String info = null;
        int id = 0;
        this.matchMode = 2;
        this.lookupName = name;
        try {
            // matches() mode 2 compares each stored name with lookupName, so only that buddy's
            // records are returned.
            this.buddyEnumeration = this.recordStore.enumerateRecords(this, null, false);
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[BaseMIDlet]: getBuddyInfo(): ERROR:--------------------->").append(exception).toString());
        }
        try {
            byte[] buffer = new byte[100];
            id = this.buddyEnumeration.nextRecordId();
            this.log(new StringBuffer().append("ID: ").append(id).toString());
            this.recordStore.getRecord(id, buffer, 0);
            String record = new String(buffer);
            int pos = record.indexOf("#");
            // Info is everything after the first '#', trimmed. trim also drops the zero bytes the
            // 100-byte buffer holds past the record's end, so "Ann#555" gives "555".
            info = record.substring(pos + 1, record.length()).trim();
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[Base MIDlet]: getBuddyInfo()").append(exception).toString());
        }
        switch (field) {
            case 0: {
                return info;
            }
            case 1: {
                return String.valueOf(id);
            }
        }
        return String.valueOf(0);
    }

    /**
     * True when no record's name equals name under matches() mode 1. Record 1 has no '#', so it
     * parses to an empty name and never matches, and commandAction rejects empty names before this
     * runs.
     */
    public boolean isNotInList(String name) {
        this.log("--------------------------------->NotInList()");
        RecordEnumeration recordEnumeration = null;
        this.newBuddyName = name;
        this.matchMode = 1;
        try {
            recordEnumeration = this.recordStore.enumerateRecords(this, null, false);
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[Base MIDlet]: noNotInList()").append(exception).toString());
        }
        if (recordEnumeration.numRecords() == 0) {
            return true;
        }
        return false;
    }

    /**
     * RecordFilter callback that enumerateRecords runs on each record. It splits at the first '#'
     * into the name before and the trimmed info after, with no '#' giving two empty strings, then
     * compares by matchMode; any other mode value matches nothing.
     */
    @Override
    public boolean matches(byte[] candidate) {
        String name = null;
        String info = null;
        try {
            String record = new String(candidate);
            int pos = record.indexOf("#");
            if (pos == -1) {
                name = "";
                info = "";
            } else {
                name = record.substring(0, pos);
                info = record.substring(pos + 1, record.length()).trim();
            }
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[Base MIDlet]: matches(): reading from byteArray").append(exception).toString());
        }
        switch (this.matchMode) {
            case 0: {
                if (info.equals(this.searchKey)) {
                    return true;
                }
                break;
            }
            case 1: {
                if (name.equals(this.newBuddyName)) {
                    return true;
                }
                break;
            }
            case 2: {
                if (name.equals(this.lookupName)) {
                    return true;
                }
                break;
            }
            case 3: {
                if (name.equals(this.removeName)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Closes the store; a failure is only logged.
     */
    public void closeRecordStore() {
        this.log("Closing BuddyList");
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception exception) {
            this.log(new StringBuffer().append("[Base MIDlet]: closing record store").append(exception).toString());
        }
    }

    /**
     * Returns true when the key was consumed. In menuState 1, -4 goes back to the main menu and
     * marks the menu shown, and -12 shows the quit screen that exits the app. In menuState 2, -4 is
     * swallowed and -12 shows the one that quits the game.
     */
    public boolean handleSoftKey(int keyCode) {
        if (this.menuState == 1) {
            if (keyCode == -4) {
                this.display.setCurrent(this.mainMenu);
                GameCanvas.menuShown = true;
                return true;
            }
            if (keyCode == -12) {
                quitExitsApp = true;
                this.showQuitScreen();
                return true;
            }
        } else if (this.menuState == 2) {
            if (keyCode == -4) {
                return true;
            }
            if (keyCode == -12) {
                quitExitsApp = false;
                this.showQuitScreen();
                return true;
            }
        }
        return false;
    }

    /**
     * The exit command on this form acts on quitExitsApp: true stops the game loop and destroys the app,
     * false returns to the main menu through backToMenu.
     */
    public void showQuitScreen() {
        StringItem stringItem = null;
        this.generalForm.deleteAll();
        this.clearGeneralFormCommands();
        this.generalForm.setTitle(LocalizedStrings.getString(50));
        // Shows captainImage, which the last rank choice set, centered by layout 3.
        ImageItem imageItem = new ImageItem(null, this.captainImage, 3, null);
        if (quitExitsApp) {
            // Text 26 is used when the app will exit, text 27 when only the game will end.
            stringItem = new StringItem(null, new StringBuffer().append("   ").append(LocalizedStrings.getString(26)).toString());
        } else {
            stringItem = new StringItem(null, LocalizedStrings.getString(27));
        }
        this.generalForm.appendStaticItem(imageItem);
        this.generalForm.appendStaticItem(stringItem);
        // Exit and back are the form's only commands; back returns to currentDisplayable.
        this.generalForm.addCommand(this.exitCommand);
        this.generalForm.addCommand(this.backCommand);
        this.display.setCurrent(this.generalForm);
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    public void log(String string) {
    }

    /**
     * Called after the rank list has set the difficulty, captainImage and menuState 2.
     */
    public abstract void startGameSetup();

    /**
     * Called when exit is chosen on the quit screen with quitExitsApp false, just before the main
     * menu is shown.
     */
    public abstract void backToMenu();

    /**
     * Called before destroyApp(true) when exit is chosen on the quit screen with quitExitsApp
     * true.
     */
    public abstract void stopGameLoop();

    /**
     * Called with selectedBuddy set to the name of the chosen buddy row.
     */
    public abstract void inviteBuddy();

    /**
     * Called from row 0 of the Bluetooth list, after the online list has set difficulty 'b' and
     * menuState 2.
     */
    public abstract void hostBluetoothGame();

    /**
     * Called from row 1 of the Bluetooth list, after the same difficulty 'b' and menuState 2 setup
     * as hosting.
     */
    public abstract void joinBluetoothGame();

    /**
     * Receives the chosen deviceList row index, cast to byte.
     */
    public abstract void startMatch(byte index);
}
