// Stands in for the common library com.tds.common (not to be had): the platform DialogFragment.
package com.tds.common.widgets.dialog;

import android.app.DialogFragment;

public class SafeDialogFragment extends DialogFragment {
}
