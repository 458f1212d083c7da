package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for the BoomMenu widget's text-outside-circle button (a menu widget not served here).
 * Its builder keeps the text that the menu lists; image and colours are not drawn.
 */
public class TextOutsideCircleButton {
    public static class Builder {
        private String text = "";

        public Builder normalImageRes(int imageRes) {
            return this;
        }

        public Builder normalText(String text) {
            this.text = text;
            return this;
        }

        public Builder normalTextColor(int color) {
            return this;
        }

        public Builder pieceColor(int color) {
            return this;
        }

        public String getNormalText() {
            return text;
        }
    }
}
