/*
 * Shows the file name and folder of an expense's receipt attachment and offers three buttons. OK
 * and Replace are passed to the hosting activity, which must implement
 * ReceiptViewManagingActivity, while Open launches an external viewer. The four attachment values
 * come from the constructor and are written to and read from the saved state bundle, so they
 * survive recreation through the empty constructor. The screen fields are filled in onStart, once
 * the views exist, and only when expenseID is non-zero.
 */
package com.norvivo.expenses;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivo.expenses.model.ExpensesDatabase;

import java.io.File;

/**
 * A simple fragment to show a receipt attachment. The fragment is shown without a title -
 * and the provided Activity provides the contex.
 *
 */
@SuppressLint("ValidFragment")
public class ReceiptAttachmentFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = "ReceiptAttachmentFragment";
	private long expenseID = 0;
	private String expenseAttachmentPath;
	private String expenseAttachmentExtension;
	private String expenseAttachmentMimeType;

	private Button replaceButton;
	private Button openButton;
	private Button okButton;
	private TextView pathView;
	private TextView filenameView;
	
	/**
	 * Empty constructor used when the framework recreates the fragment; the values are then
	 * restored in onCreate.
	 */
	public ReceiptAttachmentFragment()
	{ }
	
	public ReceiptAttachmentFragment(long expenseID, String expenseAttachmentPath, String expenseAttachmentExtension,
			String expenseAttachmentMimeType)
	{
		this.expenseID = expenseID;
		this.expenseAttachmentPath = expenseAttachmentPath;
		this.expenseAttachmentExtension = expenseAttachmentExtension;
		this.expenseAttachmentMimeType = expenseAttachmentMimeType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View theView = inflater.inflate(R.layout.receipt_attachment_layout, container, false);
		
		replaceButton = (Button)theView.findViewById(R.id.replaceButton);
		openButton = (Button)theView.findViewById(R.id.openButton);
		okButton = (Button)theView.findViewById(R.id.OKButton);
		filenameView = (TextView)theView.findViewById(R.id.filename);
		pathView = (TextView)theView.findViewById(R.id.path);	
		
		okButton.setOnClickListener(this);
		replaceButton.setOnClickListener(this);
		openButton.setOnClickListener(this);
		
		return theView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// Each key is checked on its own, so a missing key leaves that field at its
			// constructor or default value.
			if (savedInstanceState.containsKey("expenseID"))
				expenseID = savedInstanceState.getLong("expenseID");
			if (savedInstanceState.containsKey("expenseAttachmentPath"))
				expenseAttachmentPath = savedInstanceState.getString("expenseAttachmentPath");
			if (savedInstanceState.containsKey("expenseAttachmentExtension"))
				expenseAttachmentExtension = savedInstanceState.getString("expenseAttachmentExtension");
			if (savedInstanceState.containsKey("expenseAttachmentMimeType"))
				expenseAttachmentMimeType = savedInstanceState.getString("expenseAttachmentMimeType");
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// An ID of 0 means no attachment details were supplied, and the labels are left as
		// inflated.
		if (expenseID != 0)
			setScreenFields();
	}
	
	private void setScreenFields()
	{
		// File only splits the stored path: "/a/b/r.jpg" gives the name "r.jpg" and the parent
		// "/a/b".
		File expenseFile = new File(expenseAttachmentPath);
		String filename = expenseFile.getName();
		String path = expenseFile.getParent();
		filenameView.setText(filename);
		pathView.setText(path);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putLong("expenseID", expenseID);
		outState.putString("expenseAttachmentPath", expenseAttachmentPath);
		outState.putString("expenseAttachmentExtension", expenseAttachmentExtension);
		outState.putString("expenseAttachmentMimeType", expenseAttachmentMimeType);
	}
	
	@Override
	public void onClick(View theView)
	{
		// The cast throws ClassCastException if the hosting activity does not implement
		// ReceiptViewManagingActivity.
		ReceiptViewManagingActivity container = (ReceiptViewManagingActivity)getActivity();
		
		switch (theView.getId())
		{
			case R.id.OKButton:
				container.onReceiptImageOK();
				break;
			case R.id.openButton:
				openAttachment();
				break;
			case R.id.replaceButton:
				container.onReceiptAttachmentReplace();
				break;
		}
	}
	
	private void openAttachment()
	{
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		// The file is located again from the expense ID and extension through ExpensesDatabase
		// rather than from expenseAttachmentPath.
		File attachmentFile = ExpensesDatabase.getReceiptAttachmentFile(expenseID, expenseAttachmentExtension, false);

		// A FileProvider content URI with a read grant lets the viewer app open a file that
		// belongs to this app.
		Uri attachmentUri = FileProvider.getUriForFile(getContext(),
				getContext().getString(R.string.file_provider_name), attachmentFile);

		intent.setDataAndType(attachmentUri, expenseAttachmentMimeType);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try
		{
			startActivity( intent  );
		}
		catch (ActivityNotFoundException noViewerReceived)
		{
			// Thrown when no installed app handles the MIME type; the user is shown an error toast
			// instead.
			Toast.makeText(getActivity(), R.string.viewReceiptAttachmentOpenError, Toast.LENGTH_LONG).show();
		}	
	}
}
