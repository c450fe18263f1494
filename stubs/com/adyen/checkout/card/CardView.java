// Stand-in for Adyen Checkout 3.x's CardView (Adyen's 3.x AndroidX components are not served): shows that the card
// form is not available; the attached component gets card input only through a test's own call
// (getComponent().inputDataChanged(...)).
package com.adyen.checkout.card;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

public class CardView extends LinearLayout {
    private CardComponent component;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView note = new TextView(context);
        note.setText("Card entry (Adyen) is not available in this build.");
        addView(note);
    }

    public void attach(CardComponent component, LifecycleOwner lifecycleOwner) {
        this.component = component;
    }

    public CardComponent getComponent() {
        return component;
    }
}
