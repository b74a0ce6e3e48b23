/*
 * Serves ConfigAndSettings.allTransfers to the table row by row, mapping ten fixed columns to
 * Transfer fields and turning byte sizes into megabyte text. Sorting reorders that shared list
 * itself with a TransferComparator and flips the clicked column's direction on every call. Because
 * sortOrder starts false, the first click on a header sorts descending. The overridden
 * fireTableDataChanged keeps the selected row index selected across refreshes, using the table
 * back-reference set by FMTable.
 */
package lannerio.gui.table;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.data.Transfer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

public class FMTableModel extends AbstractTableModel
{
	private DecimalFormat formatter = new DecimalFormat("#0.00");
	private DateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd  hh:mm a");
	public FMTable table;
	
	//helper for ascending or descending sorting, one entry per column
	boolean[] sortOrder = new boolean[10];
	
	double tmpFileSize;
	
	//gets called when clicking on the header
	public void sort(int iColumn)
	{	
		//sort direction changes on each click
		sortOrder[iColumn] = !sortOrder[iColumn];
		//sort column
		Collections.sort(ConfigAndSettings.allTransfers, new TransferComparator(iColumn, sortOrder[iColumn]));
		//refresh table
		fireTableDataChanged();
    }		
	
    /**
     * There are ten names, one per index used by getValueAt, TransferComparator and sortOrder. The
     * first two headers are blank because those columns show an icon and a checkbox.
     */
    private String[] columnNames = {" ", " ", "Sender", "Recipient", "Subject", "Description", "Date sent", "Size", "Files", "Progress"};
    
    public int getColumnCount()
    {
        return columnNames.length;
    }


    public int getRowCount()
    {
        return ConfigAndSettings.allTransfers.size();
    }

    
    public String getColumnName(int col)
    {
        return columnNames[col];
    }
    
    //selected row
    int selectedRow;
    
    //called whenever table is updated
	public void fireTableDataChanged()
	{
		//keep the current row selected
		selectedRow = table.getSelectedRow();
		super.fireTableDataChanged();
		// The index is restored, not the transfer, so after a sort the same row position stays
		// selected. The bound check skips restoring when the list has shrunk below that index.
		if(selectedRow != -1 && selectedRow < ConfigAndSettings.allTransfers.size())
		{
			table.setRowSelectionInterval(selectedRow, selectedRow);
		}
    }
	
	public long getTotalSizeOfAllFiles()
	{
		return 0;
	}
	
	public Object getValueAt(int row, int col)
	{	
		// Every cell reads null while the list is empty, before any index lookup.
		if(ConfigAndSettings.allTransfers.size() == 0)
		{
			return null;
		}
		
		Transfer transfer = ConfigAndSettings.allTransfers.get(row);
		
		if (col == 0)
        {
            return transfer.linkToDownloadPage;
        }
        else if (col == 1)
        {
        	return transfer.downloadTransfer;
        }
        else if (col == 2)
        {
        	return transfer.from;
        }
        else if (col == 3)
        {
        	return transfer.getRecipients();
        }
        else if (col == 4)
        {
        	return transfer.subject;
        }
        else if (col == 5)
        {
        	return transfer.message;
        }
        else if (col == 6)
        {
        	return transfer.getDateSentString();
        }
        else if (col == 7)
        {
        	
        	// Size is in bytes, and 0 reads "Unknown". Integer division makes anything under 10240
        	// bytes show "0.01 MB", while 5242880 bytes passes 5.0 to Util.mbFormat.
        	if (transfer.size == 0)
        	{
        		return "Unknown";
        	}
        	else
        	{
        		if ((transfer.size / 1024) < 10){
        			return "0.01 MB";
        		}
        		else{
        			return Util.mbFormat(transfer.size / 1024.0 / 1024.0) + " MB";
        		}
        	}
        }
        else if (col == 8)
        {
        	return transfer.getNumberOfFiles();
        }
        else if (col == 9)
        {
        	return transfer.getProgress();
        	
        }
        return "unknown column";
	}
}
