/*
 * Streams the content behind a Uri into a local file in 100 KB chunks, closing both streams and
 * rethrowing if an IOException occurs.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils
{
	
	private static final String	TAG	= "FileUtils";

	@SuppressWarnings("resource")
	static void copyUriToFile(Context context, Uri uri, File target) throws IOException
	{
		InputStream is = context.getContentResolver().openInputStream(uri);
		
		byte[] read = new byte[100*1024];
		FileOutputStream os = null;
		
		try
		{
			os = new FileOutputStream(target);
			
			int bytesRead = 0;
			
			// read returns -1 at end of stream, which ends the loop. A zero-byte read writes
			// nothing and the loop reads again.
			while (bytesRead >= 0)
			{
				bytesRead = is.read(read);
				if (bytesRead > 0)
				{
					os.write(read,0,bytesRead);
				}
			}
			is.close();
			os.close();
		}
		catch (IOException ioe)
		{
			Log.e(TAG,"IO Exception during copy of receipt stream to file: "+ioe.toString());
			is.close();
			// os is still null if opening the target file failed.
			if (os != null) os.close();
			throw ioe;
		}
		
	}
}
