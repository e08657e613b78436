/*
 * Writes the expenses that match an ExpenseFilter to a UTF-8 CSV file, with a byte order mark,
 * under the ExpenseClam/export folder of external storage. When any expense has a receipt image or
 * attachment, it also builds a zip holding those files. doInBackground reads the expenses in
 * incurred-date order and writes one row per expense, then calls appendTotals to add per-currency
 * totals. If a zip was started, the finished CSV is copied into it and the zip's FileProvider URI
 * is returned instead. The result Bundle carries saveUri and a result code, or is null on
 * cancellation or I/O failure. ourContext is shared with appendTotals and is cleared when
 * doInBackground ends.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.norvivo.expenses.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.zip.ZipException;

/**
 * Background export task whose doInBackground result is a Bundle keyed by "saveUri" and
 * RESULT_CODE_KEY.
 */
public class ExpensesExport extends FragmentManagedAsyncTaskImpl {
    private static final String TAG = "ExpensesExport";
    /**
     * Holds the application context for resources and FileProvider; set to null in
     * doInBackground's finally block, so each instance can run only one export.
     */
    private Context ourContext;
    private ExpenseFilter mFilter;
    private ExpensesDatabase ourDB;
    /**
     * Bundle key whose value is OK_STATUS, or MISSING_RECEIPTS_STATUS when at least one receipt
     * file could not be copied into the zip.
     */
    public static final String RESULT_CODE_KEY = "resultCode";
    public static final String OK_STATUS = "OK";
    public static final String MISSING_RECEIPTS_STATUS = "MISSING_RECEIPTS";

    /**
     * Written raw to the file stream before the UTF-8 writer wraps it, so these bytes come ahead
     * of the header line.
     */
    private static final byte[] BOM = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};

    /**
     * Zip named expenses.zip in the export folder; receipt files are added to it one at a time
     * while the CSV rows are written.
     */
    private class ExpensesArchive extends ZipArchiveFile {
        public ExpensesArchive(File dir) throws ZipException, IOException {
            super(new File(dir, "expenses.zip"), true);
        }

        /**
         * The two overloads share lastDateString and nonAttachmentCount. Because the cursor is
         * sorted on incurred_date, expenses from the same day arrive together, so names stay
         * unique per day. For example, three files on one day become <day>-0.jpg, <day>-1.jpg and
         * <day>-2.<ext>, and the next day starts again at -0.
         */
        private String lastDateString = "";
        private int nonAttachmentCount = 0;
        /**
         * Copies the stored receipt image under a dated .jpg name and returns that name for the
         * CSV's receipt column. An IOException from the copy reaches the caller, but the day
         * counter has already advanced.
         */
        public String addReceipt(long theID, java.util.Date theDate) throws IOException {
            String dstring = android.text.format.DateFormat.format("yyyy-MM-dd", theDate).toString();
            if (dstring.equals(lastDateString)) {
                nonAttachmentCount++;
            } else {
                nonAttachmentCount = 0;
                lastDateString = dstring;
            }
            String receiptName = dstring + "-" + Integer.toString(nonAttachmentCount) + ".jpg";
            copyFileToZip(receiptName, ExpensesDatabase.getImageFile(theID, false));
            return receiptName;
        }

        /**
         * Attachment variant: the entry keeps the stored extension, or gets no suffix when
         * extension is null. The same extension is passed to getReceiptAttachmentFile to locate
         * the source file.
         */
        public String addReceipt(long theID, java.util.Date theDate, String extension) throws IOException {
            String dstring = android.text.format.DateFormat.format("yyyy-MM-dd", theDate).toString();

            if (dstring.equals(lastDateString)) {
                nonAttachmentCount++;
            } else {
                nonAttachmentCount = 0;
                lastDateString = dstring;
            }

            String attachmentName;
            if (extension != null) {
                attachmentName = dstring + "-" + Integer.toString(nonAttachmentCount) + "." + extension;
            } else {
                attachmentName = dstring + "-" + Integer.toString(nonAttachmentCount);
            }
            copyFileToZip(attachmentName, ExpensesDatabase.getReceiptAttachmentFile(theID, extension, false));
            return attachmentName;
        }
    }

    // Totals query constants
    protected String[] TOTALS_COLUMNS = {
            "ROWID AS _id",
            "currency",
            "SUM (amount)",
            "SUM (mileage_distance)",
    };

    /**
     * Grouping and ordering by currency gives one totals row per currency code, in code order.
     * Column 1 is the code, column 2 the summed amount and column 3 the summed mileage distance.
     */
    protected String TOTALS_ORDER_BY = "currency";

    protected String TOTALS_GROUP_BY = "currency";

    /**
     * Keeps only the application context, so the task does not hold on to whichever context was
     * passed in.
     */
    public ExpensesExport(Context appContext, ExpenseFilter theFilter) {
        ourContext = appContext.getApplicationContext();
        mFilter = theFilter;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        Cursor c = null;
        ExpensesArchive ea = null;
        Bundle results = new Bundle();
        Uri saveUri;
        // Starts as OK_STATUS and is lowered only when a receipt copy fails; the export itself
        // still finishes in that case.
        String resultCode = OK_STATUS;
        OutputStreamWriter myOutput = null;
        try {
            ourDB = ExpensesDatabase.getDB(ourContext);
            ourDB.purgePreviouslyDeletedExpenses();
            // Make our filename
            File baseDir = new File(new File(Environment.getExternalStorageDirectory(),"ExpenseClam"), "export");
            baseDir.mkdirs();
            // Deletes the previous CSV and zip first, so an export with no receipts does not leave
            // an older zip beside the new CSV.
            removeExportOutput(baseDir);
            File exportCSV = new File(baseDir, "expenses.csv");
            // Open the file
            FileOutputStream fout = new FileOutputStream(exportCSV);
            // This URI points at the plain CSV and is replaced by the zip's URI later if any
            // receipt was archived.
            saveUri = FileProvider.getUriForFile(ourContext, ourContext.getString(R.string.file_provider_name), exportCSV);
            // Add the UTF-8 BOM
            fout.write(BOM);
            // The writer is created after the BOM bytes are written, so all header and row text
            // follows them in UTF-8.
            myOutput = new OutputStreamWriter(fout,"utf-8");
            Resources myRes = ourContext.getResources();
            myOutput.write(myRes.getString(R.string.export_csv_headers));
            SQLiteDatabase db = ourDB.getWritableDatabase();
            // The loop reads these columns by position: 0 date, 1 to 4 text and currency, 5
            // amount, 6 receipt flag, 7 id, 8 payment type, 9 note, 10 tax, 11 type, 12 to 15
            // mileage, 16 attachment extension. Reordering this array changes what every getString
            // and getLong call reads.
            String[] columns = {"incurred_date",
                    "description",
                    "category",
                    "account",
                    "currency",
                    "amount",
                    "image",
                    "_id",
                    "payment_type",
                    "note",
                    "tax_amount",
                    "expense_type",
                    "mileage_distance",
                    "mileage_start",
                    "mileage_end",
                    "mileage_rate",
                    "attachment_extension"};

            // Uses the device's short date format, so the date column follows the user's locale
            // settings.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ourContext);

            // Open a cursor with the filter, sorted on incurred date
            c = db.query("expenses", columns, mFilter.getSQLWhere(),  mFilter.getSQLArgs(), null,null, "incurred_date");

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs. The loop also stops early if the task is cancelled.
            if (c.isBeforeFirst()) {
                c.moveToFirst();
            }

            // Run over our cursor and write out the comma separated lines.
            while (!(c.isAfterLast() || isCancelled())) {
                // Grab the dates
                Date incurredDate = new Date (c.getLong(0));
                String dateStr = dateFormat.format(incurredDate);
                // Each free-text field becomes empty when NULL; otherwise its quotes are doubled
                // by csvEscape, because it is later wrapped in quotes.
                String description = "";
                if (c.getString(1) != null) {
                    description = csvEscape(c.getString(1));
                }
                String category = "";
                if (c.getString(2) != null) {
                    category = csvEscape(c.getString(2));
                }

                String account = "";
                if (c.getString(3) != null) {
                    account = csvEscape(c.getString(3));
                }

                String paymentType = "";
                if (c.getString(8) != null) {
                    paymentType = csvEscape(c.getString(8));
                }

                // Turns the stored currency code into its symbol through java.util.Currency, then
                // passes it through CurrencyUtils.getSafeSymbol.
                String currencyCode = CurrencyUtils.getSafeSymbol(Currency.getInstance(c.getString(4)).getSymbol());
                // The stored integer is converted to a decimal and formatted. Any comma the format
                // emits, such as a grouping separator in 1,234.50, is removed so the value cannot
                // split into two CSV columns.
                String amount = AmountUtils.EXPORT_NUMBER_FORMAT.format(ExpensesDatabase.ParseDBNumberToDecimal(c.getLong(5))).replaceAll(",","");
                String receipt = "";
                // Receipt flag: "Y" archives an image, "A" archives an attachment, "N" and "P"
                // write fixed resource text, and NULL or any other value leaves the column empty.
                // The zip is created only on the first "Y" or "A" row.
                if (c.getString(6) != null) {
                    if (c.getString(6).equals("Y")) {
                        if (ea == null) {
                            ea = new ExpensesArchive(baseDir);
                        }
                        try {
                            receipt = ea.addReceipt(c.getLong(7), incurredDate);
                        } catch (IOException e) {
                            receipt = myRes.getString(R.string.export_csv_receipt_not_found);
                            resultCode = MISSING_RECEIPTS_STATUS;
                        }
                    } else if (c.getString(6).equals("A")) {
                        if (ea == null) {
                            ea = new ExpensesArchive(baseDir);
                        }
                        try {
                            receipt = ea.addReceipt(c.getLong(7), incurredDate, c.getString(16));
                        } catch (IOException e) {
                            receipt = myRes.getString(R.string.export_csv_receipt_attachment_not_found);
                            resultCode = MISSING_RECEIPTS_STATUS;
                        }
                    } else if (c.getString(6).equals("N")) {
                        receipt = myRes.getString(R.string.export_csv_no_receipt);
                    } else if (c.getString(6).equals("P")) {
                        receipt = myRes.getString(R.string.export_csv_receipt_available);
                    }
                }
                String taxAmount = "";
                // Tax is written only when the stored value is positive; zero or negative values
                // leave the column blank.
                if (c.getLong(10) > 0) {
                    taxAmount = AmountUtils.EXPORT_NUMBER_FORMAT.format(ExpensesDatabase.ParseDBNumberToDecimal(c.getLong(10))).replaceAll(",","");
                }
                // Handle mileage
                String mileageDistance = "";
                String mileageText = "";
                String note = "";
                if (c.getString(9) != null) {
                    note = csvEscape(c.getString(9));
                }
                // Mileage columns are filled only for expense type "M"; for other types they stay
                // empty.
                if (c.getString(11) != null) {
                    if (c.getString(11).equals("M")) {
                        long mileage = c.getLong(12);
                        mileageDistance = ExpensesDatabase.ParseDBNumberToAmountUS(mileage);
                        long mileageStart = c.getLong(13);
                        long mileageEnd = c.getLong(14);
                        long mileageRate = c.getLong(15);
                        CharSequence mileageTemplate;
                        String mileageStartString = ExpensesDatabase.ParseDBNumberToAmountUS(mileageStart);
                        String mileageEndString = ExpensesDatabase.ParseDBNumberToAmountUS(mileageEnd);
                        String mileageRateString = ExpensesDatabase.ParseDBNumberToAmountUS(mileageRate);
                        // The odometer wording is chosen only when both readings are positive and
                        // the stored distance equals their difference. For example, start 100 and
                        // end 350 with distance 250 use the odometer template. Distance 200 with
                        // the same readings, or a missing start reading, falls back to the
                        // rate-only template.
                        if ((mileageStart > 0) && (mileageEnd > 0) && (mileage == (mileageEnd - mileageStart))) {
                            mileageTemplate = TextUtils.expandTemplate(myRes.getString(R.string.export_csv_mileage_calculation_odometer), mileageStartString, mileageEndString,mileageRateString);
                        } else {
                            mileageTemplate = TextUtils.expandTemplate(myRes.getString(R.string.export_csv_mileage_calculation_distance), mileageRateString);
                        }
                        // Escaped because the resource text is written inside a quoted column.
                        mileageText = csvEscape(mileageTemplate.toString());
                    }
                }

                // Each row has twelve columns in this order. The totals rows in appendTotals fill
                // the same twelve positions, so both must change together.
                StringBuilder out = new StringBuilder(1024);
                appendColumn(out, dateStr);
                appendQuotedColumn(out, description);
                appendQuotedColumn(out, category);
                appendQuotedColumn(out, account);
                appendQuotedColumn(out, paymentType);
                appendColumn(out, mileageDistance);
                appendQuotedColumn(out, receipt);
                appendQuotedColumn(out, currencyCode);
                appendColumn(out, amount);
                appendColumn(out, taxAmount);
                appendQuotedColumn(out, note);
                appendQuotedColumn(out, mileageText);
                out.append("\n");
                myOutput.write(out.toString());
                c.moveToNext();
            }

            appendTotals(db, mFilter, myOutput);

            // A cancelled export returns null; the finally block still closes the cursor, writer
            // and archive.
            if (isCancelled()) {
                return null;
            }

            // Close off archive
            if (ea != null) {
                // The writer must be closed before the copy so all buffered CSV text is on disk.
                // The loose CSV is then deleted and the shared URI switches to the zip.
                myOutput.close();
                myOutput = null;
                ea.copyFileToZip("expenses.csv", exportCSV);
                ea.close();
                exportCSV.delete();
                saveUri = FileProvider.getUriForFile(ourContext, ourContext.getString(R.string.file_provider_name), ea.getArchiveLocation());
            } else {
                // The plain CSV is shared, so a failed final flush must fail the export.
                myOutput.close();
                myOutput = null;
            }

            // Save our URI and resultCode
            results.putParcelable("saveUri", saveUri);
            // Success path only; the catch blocks return null without a Bundle.
            results.putString(RESULT_CODE_KEY, resultCode);
        } catch (FileNotFoundException e) {
            // Every I/O failure returns null rather than a partial result, and the details go only
            // to the log.
            Log.e(TAG, "Exception creating export file: " + e.toString());
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception requesting utf-8 for export file: " + e.toString());
            return null;
        } catch (IOException e) {
            Log.e(TAG,"Exception writing to export file: " + e.toString());
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            // myOutput is null here after a successful close; otherwise the writer is closed
            // quietly, because the return value has already been decided.
            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e) {
                }
            }

            if (ea != null) {
                try {
                    ea.close();
                } catch (IOException e) {
                }
            }
            // Runs on every exit path, including cancellation and errors.
            ourContext = null;
        }
        return results;
    }

    /**
     * Writes up to three blocks of per-currency totals: mileage expenses, regular expenses, and a
     * grand total written only when both earlier blocks had rows. It needs ourContext, so it must
     * run before doInBackground's finally block clears it.
     */
    private void appendTotals(SQLiteDatabase theDB, ExpenseFilter filter, OutputStreamWriter output) throws Resources.NotFoundException, IOException {

        // Blank line before the totals
        Resources myRes = ourContext.getResources();

        output.write(myRes.getString(R.string.export_csv_blank_line));
        // Do the mileage header
        boolean headerMile = true;
        boolean footerMile = false;
        output.write(myRes.getString(R.string.export_csv_totals_header));
        ExpenseFilter mileageFilter;
        try {
            // Works on a clone so that narrowing the expense type does not change the caller's
            // filter. If cloning fails, only the totals header has been written when the method
            // returns.
            mileageFilter = filter.clone();
            mileageFilter.setExpenseType("M");
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
            return;
        }
        // Mileage totals
        Cursor cMile = theDB.query("expenses", TOTALS_COLUMNS, mileageFilter.getSQLWhere(), mileageFilter.getSQLArgs(),
                TOTALS_GROUP_BY, null, TOTALS_ORDER_BY);
        // An empty result skips the loop, as in the main export.
        if (cMile.isBeforeFirst()) {
            cMile.moveToFirst();
        }

        String totalsResource;
        while (!cMile.isAfterLast()) {
            if (headerMile) {
                footerMile = true;
                totalsResource = myRes.getString(R.string.export_csv_totals_mileage_header_line_prefix);
                headerMile = false;
            } else {
                totalsResource = "";
            }
            StringBuilder out = new StringBuilder(1024);
            appendQuotedColumn(out, "");
            appendQuotedColumn(out, totalsResource);

            appendColumn(out, "");
            appendColumn(out, "");
            appendColumn(out, "");
            // Mileage rows fill the distance column from column 3 and the amount column from
            // column 2 of the totals query.
            appendColumn(out, ExpensesDatabase.ParseDBNumberToAmountUS(cMile.getLong(3))); // Distance in mileage
            appendColumn(out, ""); // Receipt
            appendQuotedColumn(out, CurrencyUtils.getSafeSymbol(Currency.getInstance(cMile.getString(1)).getSymbol()));
            // Now do the sum, formatting when we have to using EXPORT_NUMBER_FORMAT:
            appendColumn(out, AmountUtils.EXPORT_NUMBER_FORMAT.format(ExpensesDatabase.ParseDBNumberToDecimal(cMile.getLong(2))).replaceAll(",",""));
            appendColumn(out, ""); // Tax amount
            appendColumn(out, ""); // Note
            appendColumn(out, ""); // Mileage calculation
            output.write(out.append("\n").toString());
            cMile.moveToNext();
        }
        cMile.close();

        // Now do regular expenses
        boolean headerExpenses = true;
        boolean footerExpenses = false;
        // Ensures one blank line between the mileage and regular blocks. It is written only when
        // mileage rows exist and before the first regular row.
        boolean emptyMileageSeparator = false;
        ExpenseFilter expensesFilter;
        try {
            expensesFilter = filter.clone();
            expensesFilter.setExpenseType(ExpensesDatabase.EXPENSE_TYPE_EXPENSE);
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
            return;
        }
        // Regular expense totals
        Cursor cExpenses = theDB.query("expenses", TOTALS_COLUMNS, expensesFilter.getSQLWhere(), expensesFilter.getSQLArgs(),
                TOTALS_GROUP_BY, null, TOTALS_ORDER_BY);
        if (cExpenses.isBeforeFirst()) {
            cExpenses.moveToFirst();
        }
        while (!cExpenses.isAfterLast()) {
            footerExpenses = true;
            if (footerMile && !emptyMileageSeparator) {
                emptyMileageSeparator = true;
                output.write(myRes.getString(R.string.export_csv_blank_line));
            }
            if (headerExpenses) {
                totalsResource = myRes.getString(R.string.export_csv_totals_nonmileage_header_line_prefix);
                headerExpenses = false;
            } else {
                totalsResource = "";
            }

            StringBuilder out = new StringBuilder(1024);
            appendQuotedColumn(out, "");
            appendQuotedColumn(out, totalsResource);

            appendColumn(out, "");
            appendColumn(out, "");
            appendColumn(out, "");
            appendColumn(out,""); // Distance in mileage
            appendColumn(out, ""); // Receipt
            appendQuotedColumn(out, CurrencyUtils.getSafeSymbol(Currency.getInstance(cExpenses.getString(1)).getSymbol()));
            // Now do the sum, formatting when we have to using EXPORT_NUMBER_FORMAT:
            appendColumn(out, AmountUtils.EXPORT_NUMBER_FORMAT.format(ExpensesDatabase.ParseDBNumberToDecimal(cExpenses.getLong(2))).replaceAll(",",""));
            appendColumn(out, ""); // Tax amount
            appendColumn(out, ""); // Note
            appendColumn(out, ""); // Mileage calculation
            output.write(out.append("\n").toString());
            cExpenses.moveToNext();
        }
        cExpenses.close();
        // When either block is empty, no grand-total block is written.
        if (footerMile && footerExpenses) {
            // Do a footer
            // Blank line first
            output.write(myRes.getString(R.string.export_csv_blank_line));

            // Now do a grand total in each currency used.
            Cursor cFooter = theDB.query("expenses", TOTALS_COLUMNS, filter.getSQLWhere(), filter.getSQLArgs(),
                    TOTALS_GROUP_BY, null, TOTALS_ORDER_BY);
            // Run over our cursor and write out the comma separated lines.
            if (cFooter.isBeforeFirst()) {
                // Uses the unmodified filter, so the sums cover every expense type the filter
                // allows, grouped by currency.
                cFooter.moveToFirst();
            }
            boolean headerFooter = true;
            while (!cFooter.isAfterLast()) {
                StringBuilder out = new StringBuilder(1024);
                appendQuotedColumn(out, "");
                if (headerFooter) {
                    appendQuotedColumn(out, myRes.getString(R.string.export_csv_totals_grandtotal_header_line_prefix));
                    headerFooter = false;
                } else {
                    // Later rows leave the label column as an unquoted empty field instead of a
                    // quoted one.
                    appendColumn(out, "");
                }

                appendColumn(out, "");
                appendColumn(out, "");
                appendColumn(out, "");
                appendColumn(out,""); // Distance in mileage
                appendColumn(out, ""); // Receipt
                appendQuotedColumn(out, CurrencyUtils.getSafeSymbol(Currency.getInstance(cFooter.getString(1)).getSymbol()));
                // Now do the sum, formatting when we have to using EXPORT_NUMBER_FORMAT:
                appendColumn(out, AmountUtils.EXPORT_NUMBER_FORMAT.format(ExpensesDatabase.ParseDBNumberToDecimal(cFooter.getLong(2))).replaceAll(",",""));
                appendColumn(out, ""); // Tax amount
                appendColumn(out, ""); // Note
                appendColumn(out, ""); // Mileage calculation
                output.write(out.append("\n").toString());
                cFooter.moveToNext();
            }
            cFooter.close();
        }
    }

    /**
     * Doubles each double quote, so 12" pipe becomes 12"" pipe. It adds no surrounding quotes,
     * which appendQuotedColumn supplies.
     */
    private static String csvEscape(final String text) {
        return text.replace("\"", "\"\"");
    }

    /**
     * Whether a comma is added depends on the builder being non-empty. An empty first value would
     * therefore be lost as a column. The totals rows start with a quoted empty field, which
     * already gives the builder length 2.
     */
    private static StringBuilder appendColumn(StringBuilder out, String theValue) {
        if (out.length() > 0) {
            out.append(",");
            out.append(theValue);
        } else {
            out.append(theValue);
        }
        return out;
    }

    /**
     * Wraps the value in double quotes without escaping it, so callers must pass text already run
     * through csvEscape if it can contain quotes.
     */
    private static StringBuilder appendQuotedColumn(StringBuilder out, String theValue) {
        if (out.length() > 0) {
            out.append(",\"");
            out.append(theValue);
            out.append("\"");
        } else {
            out.append("\"");
            out.append(theValue);
            out.append("\"");
        }
        return out;
    }

    /**
     * Deletes any earlier CSV and zip in the export folder; a failed delete is ignored, and the
     * new CSV is then written over the old file.
     */
    private void removeExportOutput(File theDir) {
        File exportCSV = new File(theDir, "expenses.csv");
        File exportZip = new File(theDir, "expenses.zip");
        if (exportCSV.exists()) {
            exportCSV.delete();
        }
        if (exportZip.exists()) {
            exportZip.delete();
        }
    }
}
