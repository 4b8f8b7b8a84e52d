package com.velrerix.seabattle;

import com.velrerix.framework.utils.Language;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "Show a friend" screens drawn on the game screen: the intro (step 137, scrolled six lines
 * at a time), the list of screenshots with the selected one's thumbnail (147/148) and the details
 * of the selected file (151). items holds the file names ScreenshotManager found: the temporary
 * Screenshot.jpg first, then SeaBattle_n.jpg.
 */
public class FileBrowserScreen
{
  public static Vector items = new Vector();
  public static int selectedIndex = 0;
  /**
   * First intro line shown, the number of intro lines, the number of scroll positions and the top
   * of the scroll thumb on its 110 pixel track, which starts at y 37.
   */
  public static int scrollOffset = 0;
  public static int lineCount = 0;
  public static int pageCount = 1;
  public static int highlightY = 37;

  private GameEngine app;
  private Font font;
  private Vector lines = null;
  private Image thumbnail = null;

  public FileBrowserScreen(GameEngine app)
  {
    this.app = app;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Loads the thumbnail of the selected screenshot for the list. Returns 0, -1 when the worker
   * was paused, or -3 when the file cannot be read.
   */
  public int loadThumbnail()
  {
    if (items.size() == 0) {
      return -3;
    }
    if (selectedIndex >= items.size()) {
      selectedIndex = 0;
    }
    thumbnail = app.getScreenshots().loadThumbnail((String) items.elementAt(selectedIndex), 0);
    if (app.getWorker().isPaused()) {
      return -1;
    }
    return thumbnail == null ? -3 : 0;
  }

  public void paintPreview(Graphics g)
  {
    int width = app.getGameScreen().getWidth();
    if (lines == null) {
      lines = wrap(Language.getText(162), width - 20);
      lineCount = lines.size();
      pageCount = lineCount > 6 ? lineCount - 5 : 1;
      scrollOffset = 0;
      highlightY = 37;
    }
    clear(g, Language.getText(161));
    for (int i = 0; i < 6 && scrollOffset + i < lineCount; i++) {
      g.drawString((String) lines.elementAt(scrollOffset + i), 4, 37 + i * 18, Graphics.TOP | Graphics.LEFT);
    }
    g.drawRect(width - 8, 37, 5, 110);
    g.fillRect(width - 8, highlightY, 6, 110 / pageCount);
    softKeys(g, "", Language.getText(60));
  }

  public void paintList(Graphics g)
  {
    clear(g, Language.getText(108));
    int rowHeight = font.getHeight() + 2;
    for (int i = 0; i < items.size(); i++) {
      int y = 22 + i * rowHeight;
      if (i == selectedIndex) {
        g.fillRect(2, y, 96, rowHeight);
        g.setColor(0xffffff);
      }
      g.drawString((String) items.elementAt(i), 4, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
    }
    if (thumbnail != null) {
      g.drawImage(thumbnail, app.getGameScreen().getWidth() - 4, 22, Graphics.TOP | Graphics.RIGHT);
    }
    softKeys(g, Language.getText(129), Language.getText(167));
  }

  public void paintDetails(Graphics g)
  {
    clear(g, Language.getText(108));
    String info = items.size() == 0 ? null : app.getScreenshots().getFileInfo((String) items.elementAt(selectedIndex));
    if (info != null) {
      // "name##path##size##date"
      String[] labels = {Language.getText(175), Language.getText(164), Language.getText(166), Language.getText(165)};
      int y = 22;
      for (int i = 0; i < labels.length && info.length() > 0; i++) {
        int end = info.indexOf("##");
        String part = end < 0 ? info : info.substring(0, end);
        info = end < 0 ? "" : info.substring(end + 2);
        g.drawString(labels[i], 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(part, 4, y + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        y += 2 * font.getHeight() + 4;
      }
    }
    softKeys(g, "", Language.getText(11));
  }

  private void clear(Graphics g, String title)
  {
    g.setColor(0xffffff);
    g.fillRect(0, 0, app.getGameScreen().getWidth(), app.getGameScreen().getHeight());
    g.setColor(0);
    g.setFont(font);
    g.drawString(title, 4, 2, Graphics.TOP | Graphics.LEFT);
  }

  private void softKeys(Graphics g, String left, String right)
  {
    int bottom = app.getGameScreen().getHeight() - 2;
    g.drawString(left, 4, bottom, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(right, app.getGameScreen().getWidth() - 4, bottom, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private Vector wrap(String text, int width)
  {
    Vector result = new Vector();
    String line = "";
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf(' ', start);
      if (end < 0) {
        end = text.length();
      }
      String word = text.substring(start, end);
      String joined = line.length() == 0 ? word : line + " " + word;
      if (font.stringWidth(joined) > width && line.length() > 0) {
        result.addElement(line);
        line = word;
      } else {
        line = joined;
      }
      start = end + 1;
    }
    if (line.length() > 0) {
      result.addElement(line);
    }
    return result;
  }
}
