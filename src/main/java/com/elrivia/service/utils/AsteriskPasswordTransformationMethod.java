/*
 * getTransformation wraps the text in a view that reads through to it, so the mask follows edits
 * without copying: the length is the source's, every character is '*', and slices stay masked.
 */
package com.elrivia.service.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/** Masks every character with '*'. */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    private static class AsteriskCharSequence implements CharSequence {
        private final CharSequence mSource;

        AsteriskCharSequence(CharSequence source) {
            mSource = source;
        }

        @Override
        public int length() {
            // Keeping the true length lets cursor and selection offsets line up with the real
            // text, e.g. five typed characters show five stars.
            return mSource.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new AsteriskCharSequence(mSource.subSequence(start, end));
        }

        @Override
        public String toString() {
            StringBuilder masked = new StringBuilder();
            for (int i = 0; i < length(); i++) {
                masked.append('*');
            }
            return masked.toString();
        }
    }
}
