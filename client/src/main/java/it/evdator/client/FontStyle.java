/*
 * Lists the three font styles passed to GuiFacade.setFont.
 */
package it.evdator.client;

public enum FontStyle { BOLD, ITALIC, BOLDITALIC };
