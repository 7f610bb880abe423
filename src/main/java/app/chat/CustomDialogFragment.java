/*
 * Shows the dialog by adding it to the given FragmentManager in its own transaction instead of
 * using the default show. An IllegalStateException from that transaction is logged at debug level
 * and swallowed, and the dialog then does not appear.
 */
package app.chat;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CustomDialogFragment extends DialogFragment {
  @Override
  public void show ( FragmentManager manager, String tag )
  {
    try
    {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      ft.commit();

    }
    catch ( IllegalStateException e )
    {
      Log.d (
        "CustomDialogFragment",  "*** Excepcion ***",  e
      );
    }
  }
}
