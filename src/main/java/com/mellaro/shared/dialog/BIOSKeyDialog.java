/*
 * Shows a dialog while it keeps sending one chosen key, or that key with a modifier byte, to the
 * stream client until the user presses stop. The constructor sets the title, button text and
 * message. Building the view turns on input and starts a background task that loops on the
 * cancelled flag. onConfirm and onCancel set that flag, and the loop then ends. The task queues a
 * release report and dismisses the dialog from onPostExecute.
 */
package com.mellaro.shared.dialog;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.Keys;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.keyboard.BIOSKeyType;
import com.mellaro.shared.stream.StreamClient;

public class BIOSKeyDialog extends MessageDialog {
  private BIOSKeyType keyType = BIOSKeyType.Del;
  /**
   * Written on the UI thread by onConfirm and onCancel, and read by the background loop. volatile
   * makes the loop see the change.
   */
  public volatile boolean cancelled = false;

  public BIOSKeyDialog(BIOSKeyType keyType) {
    // Only the confirm button shows, and its text is set to the stop string.
    cancelButtonHidden = true;

    this.keyType = keyType;
    title = UiUtils.getString(Setting.getActivity(), R.string.enter_bios);
    confirmButtonText = UiUtils.getString(Setting.getActivity(), R.string.stop);
    String s = UiUtils.getString(Setting.getActivity(), R.string.sending_key_to_computer);
    String key = "";
    switch (this.keyType){
      case Del:
        key = "Del";
        break;
      case F1:
        key = "";
        break;
      case F2:
        key = "";
        break;
      case F8:
        key = "";
        break;
      case F10:
        key = "";
        break;
      case F12:
        key = "";
        break;
      case Esc:
        key = "";
        break;
      case CtrlAltDel:
        key = "";
        break;
      case CtrlAltEsc:
        key = "";
        break;
    }
    // Fills the localized sending-key format string with the key name chosen above.
    message = String.format(s, key);
  }

  @Override
  protected View initContentView(LayoutInflater inflater) {
    View view = super.initContentView(inflater);

    StreamClient.instance().setAllowInput(true);
    new SendKeyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    return view;
  }

  private class SendKeyTask extends AsyncTask<Void, Integer, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
      // Builds a 9-byte report. Byte 0 is always 1, byte 3 holds the key code from Keys, and byte
      // 1 is 5 only for the two Ctrl+Alt types.
      byte[] data = new byte[9];
      data[0] = 1;

      switch (keyType){
        case Del:
          data[3] = Keys.Del;
          break;
        case F1:
          data[3] = Keys.F1;
          break;
        case F2:
          data[3] = Keys.F2;
          break;
        case F8:
          data[3] = Keys.F8;
          break;
        case F10:
          data[3] = Keys.F10;
          break;
        case F12:
          data[3] = Keys.F12;
          break;
        case CtrlAltDel:
          data[1] = 5;
          data[3] = Keys.Del;
          break;
        case CtrlAltEsc:
          data[1] = 5;
          data[3] = Keys.Esc;
          break;
        case Esc:
          data[3] = Keys.Esc;
          break;
      }

      // repeat the key until the user stops it, then send a release
      while (!cancelled) {
        StreamClient.instance().enqueueInput(data);
        try {
          // Sends are spaced 200 ms apart, about five per second. An interrupt is ignored, so only
          // the cancelled flag ends the loop.
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
      }

      // Clears bytes 1 to 8 and keeps byte 0. This release goes through enqueueCommand, not
      // enqueueInput like the repeated presses.
      for (int i = 1; i < 9; i++) {
        data[i] = 0;
      }
      StreamClient.instance().enqueueCommand(data);
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // onConfirm cleared allowDismiss, and it is set back to true just before this dismiss. Any
      // exception thrown by dismiss is ignored.
      allowDismiss = true;
      try {
        dismiss();
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected void onCancel() {
    // Cancel also sets the flag, so the send loop stops on that path too.
    cancelled = true;
    super.onCancel();
  }

  @Override
  protected void onConfirm(Object object) {
    cancelled = true;
    allowDismiss = false;
    super.onConfirm(object);
  }
}
