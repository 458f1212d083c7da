package com.nightonke.boommenu.Piece;

/**
 * Stand-in for the BoomMenu widget's piece layouts (a menu widget not served here).
 */
public enum PiecePlaceEnum {
    DOT_3_2
}
