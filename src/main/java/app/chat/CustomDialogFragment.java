package app.chat;

import android.util.Log;

import androidx.fragment.app.d_2;
import androidx.fragment.app.n_2;
import androidx.fragment.app.v_2;

public class CustomDialogFragment extends d_2 {
  @Override
  public void X1 ( n_2 manager, String tag )
  {
    // An IllegalStateException from these calls is logged at debug level and not rethrown.
    try
    {
      n_2 newManager = manager;
      v_2 ft = newManager.l();
      ft.d(this, tag);
      ft.g();

    }
    catch ( IllegalStateException e )
    {
      Log.d (
        "CustomDialogFragment",  "*** Excepcion ***",  e
      );
    }
  }
}
