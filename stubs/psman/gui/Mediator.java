/*
 * Stand-in for psman.gui.Mediator: what the database panels get from the window holding them
 * (idman.gui.DatabaseAdministration): the frame and the shared DBI (null when it cannot be had).
 */
package psman.gui;

import javax.swing.JFrame;

import psman.dbi.DBI;

public interface Mediator {

  JFrame getFrame();
  DBI getDB();
}
