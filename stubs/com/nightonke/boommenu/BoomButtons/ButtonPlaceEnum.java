package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for the BoomMenu widget's button layouts (a menu widget not served here).
 */
public enum ButtonPlaceEnum {
    SC_3_2
}
