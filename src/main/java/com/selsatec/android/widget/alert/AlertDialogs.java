/*
 * Builds alert dialogs whose setters return this builder type, so platform setters and the extra
 * methods can be chained in any order. The builder also stores whether an outside touch cancels
 * the dialog and applies it to the dialog that show creates. Builder is the same builder under a
 * second name, and the with* methods forward to the matching setters. AlertDialogs itself only
 * passes its context to the platform dialog.
 */
package com.selsatec.android.widget.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 提示对话框的构建器（链式调用，show() 后返回已显示的对话框）。
 */
public class AlertDialogs extends AlertDialog {

    protected AlertDialogs(Context context) {
        super(context);
    }

    public static class AlertDialogBuilder extends AlertDialog.Builder {
        /**
         * Outside-touch cancelling is on unless changed. The value is kept here and applied only
         * in show.
         */
        private boolean canceledOnTouchOutside = true;

        public AlertDialogBuilder(Context context) {
            super(context);
        }

        /**
         * Each override calls the platform setter and returns this with the narrower type, so
         * chains can continue into setCanceledOnTouchOutside or the with* methods.
         */
        @Override
        public AlertDialogBuilder setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public AlertDialogBuilder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public AlertDialogBuilder setMessage(int messageId) {
            super.setMessage(messageId);
            return this;
        }

        @Override
        public AlertDialogBuilder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public AlertDialogBuilder setIcon(int iconId) {
            super.setIcon(iconId);
            return this;
        }

        @Override
        public AlertDialogBuilder setView(View view) {
            super.setView(view);
            return this;
        }

        @Override
        public AlertDialogBuilder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        /**
         * Takes effect only when the dialog is opened through show or showDialog; a dialog from
         * create() does not get this setting.
         */
        public AlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        @Override
        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            return this;
        }

        @Override
        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialogBuilder withTitle(CharSequence title) {
            return setTitle(title);
        }

        public AlertDialogBuilder withMessage(CharSequence message) {
            return setMessage(message);
        }

        public AlertDialogBuilder withCancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public AlertDialogBuilder withOkButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public AlertDialogBuilder withOkButtonRes(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        @Override
        public AlertDialog show() {
            // The platform builder creates and shows the dialog, and the outside-touch setting is
            // applied after it is already visible.
            AlertDialog dialog = super.show();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

        public AlertDialog showDialog() {
            return show();
        }
    }

    /**
     * Adds nothing to AlertDialogBuilder; every call behaves the same under this name.
     */
    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
