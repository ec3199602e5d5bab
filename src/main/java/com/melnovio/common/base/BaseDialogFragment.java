package com.melnovio.common.base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments, which DialogFragmentUtils creates with the no-arg constructor and shows under
 * a tag kept in their arguments.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
