/*
 * Callbacks that receipt fragments call on their host activity to report the user's choice.
 */
package com.norvivo.expenses;

public interface ReceiptViewManagingActivity
{
  public void onReceiptImageOK();
  public void onReceiptImageRetake();
  public void onReceiptAttachmentReplace();
}
