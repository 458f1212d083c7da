package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for one button of the BoomMenu widget (a menu widget not served here). The stand-in
 * menu draws no boom buttons, so listeners get none.
 */
public class BoomButton {
}
