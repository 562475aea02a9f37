/*
 * Holds one process-wide confirmation-dialog implementation behind an abstract API for OK, yes/no
 * and multi-button dialogs. A concrete subclass must be registered through setInstance before
 * getInstance is used, because getInstance throws SDKException while none is set. Each setInstance
 * call replaces the previous implementation, and passing null makes getInstance throw again.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ConfirmDialogController
{
  private static ConfirmDialogController sInstance = null;
 
  public interface ConfirmDialogListener
  {
    void onConfirm(boolean confirmResult);
  }

  public interface ConfirmOnClickListener 
  {
    void onClick();
  }

  public interface YesNoOnClickListener 
  {
    void onClickYes();

    void onClickNo();
  }

  public abstract void showConfirmOkDialog(final String title, final String message, final String buttonTitle,
      final ConfirmOnClickListener listener);

  public abstract void showConfirmYesNoDialog(final String title, final String message, final String buttonYesTitle,
      final String buttonNoTitle, final YesNoOnClickListener listener);

  public abstract void showConfirmDialog(final String title, final String message, final String[] buttonTitles,
      final ConfirmDialogListener listener);

  /**
   * Get a singleton instance of {@link ConfirmDialogController}.
   * 
   * @return ConfirmDialogController
   * @throws SDKException
   *           if the ConfirmDialogController is not initialized yet.
   */
  public static ConfirmDialogController getInstance() throws SDKException
  {
    // Throws instead of returning null, so callers fail at the lookup rather than later on a null
    // reference.
    if (sInstance == null)
    {
      throw new SDKException("ConfirmDialogController is not initialized yet.");
    }
    return sInstance;
  }

  /**
   * Set instance of {@link ConfirmDialogController}.
   * 
   * @param instance
   */
  public static void setInstance(final ConfirmDialogController instance)
  {
    sInstance = instance;
  }
}
