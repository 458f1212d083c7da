package com.nightonke.boommenu;

/**
 * Stand-in for the BoomMenu widget's button kinds (a menu widget not served here).
 */
public enum ButtonEnum {
    TextOutsideCircle
}
