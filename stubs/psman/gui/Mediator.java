/*
 * Stand-in for psman.gui.Mediator: what the database panels get from the window holding them
 * (idman.gui.DatabaseAdministration): the frame, the shared DBI (null when it cannot be had),
 * which steps to confirm, and the panels' life cycle.
 */
package psman.gui;

import javax.swing.JFrame;

import psman.dbi.DBI;

public interface Mediator {

  JFrame getFrame();
  DBI getDB();
  boolean isConfirmConnect();
  boolean isConfirmDisconnect();
  boolean isConfirmInsert();
  boolean isConfirmUpdate();
  boolean isConfirmDelete();
  void init();
  void open();
  void close();
  void quit();
  void sendInit();
  void sendOpen();
  void sendClose();
  void sendQuit();
}
