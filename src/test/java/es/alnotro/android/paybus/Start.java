/*
 * Starts the activity with a launcher intent, prints the screen, and if the license dialog is up,
 * clicks accept and prints again once a page URL or a dialog fragment appears. printScreen lists
 * showing dialog fragments by tag, then the latest plain dialog if no fragment owns it.
 * collectText walks each dialog's view tree for its visible text.
 */
package es.alnotro.android.paybus;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, as the launcher starts it on the device of AppHarness, and
 * what the screen then shows; where the license is asked, it is accepted as a user would. Run it
 * with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppHarness {

    @Test
    public void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        printScreen();
        if (dialog("Main") != null) {
            System.out.println("> Aceptar");
            click(dialog("Main"), R.id.licenseAcceptButton);
            await("the next screen", () -> url() != null || dialogs() > 0);
            printScreen();
        }
    }

    int dialogs() {
        int shown = 0;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // Counts every attached DialogFragment, shown or not, so the wait ends as soon as any
            // error dialog is added.
            shown += f instanceof DialogFragment ? 1 : 0;
        }
        return shown;
    }

    void printScreen() {
        System.out.println("Title: " + activity.getTitle());
        Dialog latest = ShadowDialog.getLatestDialog();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing()) {
                printDialog(f.getTag(), ((DialogFragment) f).getDialog());
                // When the latest dialog belongs to a fragment it has just been printed, so
                // clearing it keeps it from printing twice below.
                latest = latest == ((DialogFragment) f).getDialog() ? null : latest;
            }
        }
        // Only a dialog outside any fragment that is still showing and is not a ProgressDialog is
        // printed, under the name dialog.
        if (latest != null && latest.isShowing() && !(latest instanceof ProgressDialog)) {
            printDialog("dialog", latest);
        }
        System.out.println("WebView: " + url());
    }

    static void printDialog(String name, Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        System.out.println("Dialog " + name + ":" + text);
    }

    static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            // Each text goes on its own line indented by two spaces, and blank-line paragraph
            // breaks become indented line breaks: "A\n\nB" is appended as "\n  A\n  B".
            text.append("\n  ").append(((TextView) view).getText().toString().trim().replace("\n\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so texts print in the order the layout holds them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
