package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BoomMenu widget (a menu widget not served here). It draws no animation: a
 * click lists the builders' texts in a dialog, and picking entry i calls the listener's
 * onClicked(i, null).
 */
public class BoomMenuButton extends View implements View.OnClickListener, DialogInterface.OnClickListener {
    private final List<TextOutsideCircleButton.Builder> builders = new ArrayList<>();
    private OnBoomListener listener;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * Fills the whole view's background here, while the library colours only the round button
     * itself.
     */
    public void setNormalColor(int color) {
        setBackgroundColor(color);
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
    }

    public void addBuilder(TextOutsideCircleButton.Builder builder) {
        builders.add(builder);
    }

    /**
     * Only onClicked is ever called in this stub, while the library also reports background clicks
     * and each show and hide stage.
     */
    public void setOnBoomListener(OnBoomListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        String[] texts = new String[builders.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = builders.get(i).getNormalText();
        }
        new AlertDialog.Builder(getContext()).setItems(texts, this).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClicked(which, null);
        }
    }
}
