package com.valralia.api;

/**
 * The "guiapi" API: dialogs shown to the user.
 */
public interface IGuiApi
{
  /** Shows a progress bar of the given length with a title and a message. */
  IMapProgressBar ShowProgressBar(String title, String msg, int length);
}
