/*
 * Lists the three font types passed to GuiFacade.setFont.
 */
package it.evdator.client;

public enum FontType { FIXED, HELVETICA, DIALOG };
