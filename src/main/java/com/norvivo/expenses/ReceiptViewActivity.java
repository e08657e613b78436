/*
 * Full-screen host that shows one expense's receipt either as an image or as an attachment, chosen
 * by the "receiptIsAttachment" intent extra. It turns the fragment's button callbacks into an
 * activity result. Every outcome finishes with RESULT_OK, and the caller tells them apart by the
 * "imageRetake" or "attachmentReplace" boolean extra.
 */
package com.norvivo.expenses;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

public class ReceiptViewActivity extends FragmentActivity implements ReceiptViewManagingActivity
{
  private long mExpenseID;
  boolean mReceiptIsAttachment;
  private ReceiptImageFragment receiptImageFragment;
  private ReceiptAttachmentFragment receiptAttachmentFragment;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Want to make a fullscreen app without the action bar options.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setFormat(PixelFormat.RGBA_8888);

    // Comes after the window feature and flag calls, because requestWindowFeature must be called
    // before content is set.
    setContentView(R.layout.receipt_view_activity_layout);

    Intent i = getIntent();
    mExpenseID = i.getLongExtra("expenseID", 0);
    mReceiptIsAttachment = i.getBooleanExtra(
        "receiptIsAttachment", false);
    // Fragments are added only on a fresh start. After recreation the fragment manager restores
    // the existing fragment, and the two fragment fields stay null.
    if (savedInstanceState == null)
    {
      // Go ahead and add the fragment.
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      if (!mReceiptIsAttachment)
      {
        receiptImageFragment = new ReceiptImageFragment();
        Bundle extras = new Bundle();
        // The key "mExpenseID" must match the one ReceiptImageFragment.onCreate reads.
        extras.putLong("mExpenseID", mExpenseID);
        receiptImageFragment.setArguments(extras);
        ft.add(R.id.fragmentContainer, receiptImageFragment);
        ft.commit();
      }
      else
      {
        String mimeType = i
            .getStringExtra("expenseAttachmentMimeType");
        String extension = i
            .getStringExtra("expenseAttachmentExtension");
        String path = i
            .getStringExtra("expenseAttachmentPath");
        // The attachment details are passed through the constructor, not an arguments bundle.
        receiptAttachmentFragment = new ReceiptAttachmentFragment(mExpenseID, path,
            extension, mimeType);
        ft.add(R.id.fragmentContainer, receiptAttachmentFragment);
        ft.commit();
      }
    }

  }

  @Override
  public void onReceiptImageOK()
  {
    Intent i = new Intent();
    // A value of false means the photo was accepted; the retake handler sends true under the same
    // key.
    i.putExtra("imageRetake", false);
    this.setResult(RESULT_OK, i);
    finish();
  }

  @Override
  public void onReceiptImageRetake()
  {
    Intent i = new Intent();
    i.putExtra("imageRetake", true);
    this.setResult(RESULT_OK, i);
    finish();
  }

  @Override
  public void onReceiptAttachmentReplace()
  {
    Intent i = new Intent();
    i.putExtra("attachmentReplace", true);
    this.setResult(RESULT_OK, i);
    finish();
  }
  
}
