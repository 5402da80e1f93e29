package idman.gui;
