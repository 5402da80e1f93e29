package idman.gui;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * The manager's icon for its windows.
 */
public class Icon {

  /**
   * @return the image /idman/gui/images/who.gif.
   */
  public static Image getWhoImage() {
    return Toolkit.getDefaultToolkit().createImage(Icon.class.getResource("/idman/gui/images/who.gif"));
  }
}
