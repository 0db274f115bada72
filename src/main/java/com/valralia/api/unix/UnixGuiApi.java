package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.IGuiApi;
import com.valralia.api.IMapProgressBar;

/**
 * The "guiapi" API on Unix: dialogs shown by the program xgui of the install folder (XDialog),
 * one for each of its types: status (a progress bar), message and text input.
 */
public class UnixGuiApi extends UnixApi implements IGuiApi
{

  public UnixGuiApi(ApiContext aContext)
  {
    super(aContext);
  }

  /**
   * Shows a status dialog whose bar is full after length steps.
   */
  public IMapProgressBar ShowProgressBar(String title, String msg, int length)
  {
    // The dialog is shown before it is wrapped, so the bar handed back drives a dialog that is
    // already on screen.
    XDialog dialog = new XDialog(XDialog.XD_STATUS, title, msg);
    dialog.popup();
    return new MapProgressBar(dialog, length);
  }

  /**
   * Shows a message dialog with up to three buttons (null for none) and waits for the answer.
   *
   * @return the number of the button pressed (1 to 3)
   */
  public int ShowMessage(String title, String msg, String btn1, String btn2, String btn3)
  {
    XDialog dialog = new XDialog(XDialog.XD_MESSAGE, title, msg);
    // Button titles go in by index 0 to 2 before popup, so they are in place when the dialog first
    // appears.
    dialog.setButtonTitle(btn1, 0);
    dialog.setButtonTitle(btn2, 1);
    dialog.setButtonTitle(btn3, 2);
    dialog.popup();
    // This blocks until the user answers. The number returned is the button pressed.
    return dialog.waitFor();
  }

  /**
   * Shows a text input dialog and waits for the answer.
   *
   * @return the text typed
   */
  public String GetTextInput(String title, String msg)
  {
    XDialog dialog = new XDialog(XDialog.XD_TEXTINPUT, title, msg);
    dialog.popup();
    String text = dialog.getResults();
    dialog.waitFor();
    return text;
  }
}
