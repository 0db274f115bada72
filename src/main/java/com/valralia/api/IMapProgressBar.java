package com.valralia.api;

/**
 * A progress bar shown while a long API call runs (see IGuiApi.ShowProgressBar).
 */
public interface IMapProgressBar
{
  void setPercentComplete(int percent);

  void complete();
}
