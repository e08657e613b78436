/*
 * Abstract dialog for editing an ordered list of strings held by a ConfigurableListUtils. The
 * constructor copies the editable values into mArrayList, which backs the adapter, and shows the
 * dialog at once. All button clicks arrive at onClick, which acts on the ListView's checked
 * position. Adding, editing, deleting and moving change only this in-memory list; only OK writes
 * it back through setNewValues and then calls the subclass's onListChange. Subclasses also supply
 * the title of the item-name prompt, and setButtons and setButtonsNothingSelected keep the action
 * buttons in step with the selection.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norvivo.expenses.model.ConfigurableListUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfigurableListEditor implements View.OnClickListener
{
    private static final String TAG = "ConfigurableListEditor";
    
    protected ConfigurableListUtils   mListUtils;
    protected Dialog                  mEditListDialog;
    protected ListView                mListView;
    protected ArrayAdapter            mAdapter;
    /**
     * Backing list of mAdapter, so mAdapter.remove and insert change this same list; direct set or
     * add calls on it need notifyDataSetChanged afterwards.
     */
    protected List<String>            mArrayList;
    protected Activity                mActivity = null;
    protected ImageButton             mNewButton;
    protected ImageButton             mEditButton;
    protected ImageButton             mDeleteButton;
    protected ImageButton             mMoveUpButton;
    protected ImageButton             mMoveDownButton;
    
    
    /**
     * Called after OK has saved the new values, so the subclass can refresh whatever shows them.
     */
    protected abstract void onListChange();
    
    protected abstract int getItemEditTitle();
        
    public ConfigurableListEditor(Activity androidActivity, ConfigurableListUtils listUtils, int titleId)
    {
        this.mActivity = androidActivity;
        this.mListUtils = listUtils;
        View configurableListDialog = androidActivity.getLayoutInflater().inflate(R.layout.configurable_list_edit, null, false);
        mEditListDialog = new Dialog(androidActivity, R.style.ExpenseAppDialog);
        mEditListDialog.setTitle(titleId);
        mListView = (ListView) configurableListDialog.findViewById(R.id.configurable_list_select_list_view);
        mNewButton = (ImageButton) configurableListDialog.findViewById(R.id.newListItemBtn);
        mEditButton = (ImageButton) configurableListDialog.findViewById(R.id.editListItemBtn);
        mDeleteButton = (ImageButton) configurableListDialog.findViewById(R.id.deleteListItemBtn);
        mMoveUpButton = (ImageButton) configurableListDialog.findViewById(R.id.moveListItemUpBtn);
        mMoveDownButton = (ImageButton) configurableListDialog.findViewById(R.id.moveListItemDownBtn);
        mNewButton.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mMoveUpButton.setOnClickListener(this);
        mMoveDownButton.setOnClickListener(this);
        configurableListDialog.findViewById(R.id.configurableListCancelButton).setOnClickListener(this);
        configurableListDialog.findViewById(R.id.configurableListOKButton).setOnClickListener(this);
        
        String[] values = mListUtils.getEditableValues();
        mArrayList = new ArrayList<String>(values.length + 4);
        for (int i = 0 ; i < values.length; i++)
            mArrayList.add(values[i]);
        mAdapter = new ArrayAdapter(androidActivity, R.layout.list_item_entry, mArrayList);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                setButtons(position);
            }
        });
        // Checking the first entry gives edit and delete a target at once; with an empty list, all
        // action buttons start disabled.
        if (mArrayList.size() > 0)
        {
            mListView.setItemChecked(0, true);
            setButtons(0);
        }
        else
        {
            setButtonsNothingSelected();
        }
        mEditListDialog.setContentView(configurableListDialog);
        mEditListDialog.show();
    }
    

    public void onClick(View item)
    {
        // Returns INVALID_POSITION (-1) when nothing is checked. Edit, delete and move return
        // early in that case, but New passes it on, so on a non-empty list with nothing checked
        // the new entry goes in at index 0.
        int curPos = mListView.getCheckedItemPosition();
        int newPos;
        switch (item.getId())
        {
        case R.id.configurableListCancelButton:
            mEditListDialog.dismiss();
            break;
        // Nothing reaches mListUtils before this point, so Cancel discards every edit made in the
        // dialog.
        case R.id.configurableListOKButton:
        {
            String[] newValues = new String[mArrayList.size()];
            int i = 0;
            for (String catValue: mArrayList)
                newValues[i++] = catValue;
            mListUtils.setNewValues(mActivity, newValues);
            // Update anywhere where there may be a spinner using the configurable list values
            onListChange();
            mEditListDialog.dismiss();
            break;
        }
        case R.id.newListItemBtn:
            handleListItemNew(curPos);
            break;
        case R.id.editListItemBtn:
        {
            if (curPos == ListView.INVALID_POSITION)
                return;
            String listItemToEdit = (String) mAdapter.getItem(curPos);
            handleListItemEdit(curPos, listItemToEdit);
            break;
        }
        case R.id.deleteListItemBtn:
        {
            if (curPos == ListView.INVALID_POSITION)
                return;
            // Should now delete this entry.
            String toDelete = (String) mAdapter.getItem(curPos);
            mAdapter.remove(toDelete);
            // After removal, the same index holds the next entry; if the last entry was removed,
            // selection moves up one. For example, deleting index 2 of three entries leaves size
            // 2, so index 1 is checked; deleting the only entry gives -1 and disables the buttons.
            if (curPos < mArrayList.size())
            {
                mListView.setItemChecked(curPos, true);
                setButtons(curPos);                    
            }
            else
            {
                newPos = curPos - 1;
                if (newPos >= 0)
                {
                    mListView.setItemChecked(newPos, true);
                    setButtons(newPos);
                }
                else
                {
                    setButtonsNothingSelected();
                }                
            }
            break;
        }
        case R.id.moveListItemUpBtn:
        {
            if (curPos == ListView.INVALID_POSITION)
                return;
            // Moves up by removing the entry above and reinserting it at curPos: [A,B,C] with B at
            // 1 becomes [B,C], then [B,A,C], and selection follows B to index 0.
            if (curPos > 0)
            {
                newPos = curPos - 1;
                String toMove = (String) mAdapter.getItem(newPos);
                mAdapter.remove(toMove);
                mAdapter.insert(toMove, curPos);
                mListView.setItemChecked(newPos, true);
                setButtons(newPos);
            }
            break;
        }
        case R.id.moveListItemDownBtn:
        {
            if (curPos == ListView.INVALID_POSITION)
                return;
            // Moves down by removing the entry below and reinserting it at curPos: [A,B,C] with A
            // at 0 becomes [A,C], then [B,A,C], and selection follows A to index 1.
            if (curPos < mArrayList.size() - 1)
            {
                newPos = curPos + 1;
                String toMove = (String) mAdapter.getItem(newPos);
                mAdapter.remove(toMove);
                mAdapter.insert(toMove, curPos);
                mListView.setItemChecked(newPos, true);
                setButtons(newPos);
            }
            break;
        }
        }
    }
    /**
     * Replaces the entry at curPos in place once the user confirms, applying the same trimming and
     * comma replacement as new entries.
     */
    private void handleListItemEdit(final int curPos, String currentEntry)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        final EditText catName = (EditText) mActivity.getLayoutInflater().inflate(R.layout.list_item_name_edit, null);
        dialog.setTitle(getItemEditTitle());
        dialog.setView(catName);
        dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // OK pressed - replace the entry in the list
                String sanitizedName = catName.getText().toString().trim().replace(',', ' ');
                // A direct write to the backing list, which the adapter does not see until
                // notifyDataSetChanged.
                mArrayList.set(curPos, sanitizedName);
                mAdapter.notifyDataSetChanged();
            }
        });
        dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // User cancelled.
            }
        });

        catName.setText(currentEntry);
        dialog.show();        
    }

    /**
     * Inserts the new name just after the checked entry and checks it; on an empty list it becomes
     * entry 0.
     */
    private void handleListItemNew(final int curPos)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        final EditText catName = (EditText) mActivity.getLayoutInflater().inflate(R.layout.list_item_name_edit, null);
        dialog.setTitle(getItemEditTitle());
        dialog.setView(catName);
        dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (mArrayList.size() == 0)
                {
                    // An empty list
                    mArrayList.add(catName.getText().toString().trim().replace(',', ' '));
                    mAdapter.notifyDataSetChanged();
                    mListView.setItemChecked(0, true);
                    setButtons(0);
                }
                else
                {
                    // With curPos 1 in [A,B,C], the new name X lands at index 2, giving [A,B,X,C],
                    // and X becomes the checked entry.
                    mArrayList.add(curPos + 1, catName.getText().toString().trim().replace(',', ' '));
                    mAdapter.notifyDataSetChanged();
                    mListView.setItemChecked(curPos + 1, true);
                    setButtons(curPos + 1);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // User cancelled.
            }
        });
        dialog.show();        
    }

    /**
     * Edit and delete are always enabled; move up is disabled on the top entry and move down on
     * the bottom one. With three entries, position 0 allows only down, 1 allows both and 2 allows
     * only up.
     */
    protected void setButtons(final int newPos)
    {
        mEditButton.setEnabled(true);
        mDeleteButton.setEnabled(true);
        mMoveUpButton.setEnabled(newPos > 0);
        mMoveDownButton.setEnabled(newPos < mArrayList.size() - 1);
    }

    /**
     * Used when the list is empty or the last entry has just been deleted, so no action has a
     * target.
     */
    protected void setButtonsNothingSelected()
    {
        mEditButton.setEnabled(false);
        mDeleteButton.setEnabled(false);
        mMoveUpButton.setEnabled(false);
        mMoveDownButton.setEnabled(false);
    }
}
