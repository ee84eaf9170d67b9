/*
 * Stand-in for the StyleableToast library, which no registry here serves: only the members that the app
 * calls. show() shows a real android.widget.Toast whose view carries the given text, colours, icon and length.
 */
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class StyleableToast {

    public static class Builder {

        private final Context context;
        private String text;
        private int textColor;
        private int backgroundColor;
        private int length;
        private int iconResLeft;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder length(int length) {
            this.length = length;
            return this;
        }

        public Builder iconResLeft(int iconResLeft) {
            this.iconResLeft = iconResLeft;
            return this;
        }

        public void show() {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(textColor);
            view.setBackgroundColor(backgroundColor);
            view.setCompoundDrawablesWithIntrinsicBounds(iconResLeft, 0, 0, 0);
            Toast toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(length);
            toast.show();
        }
    }
}
