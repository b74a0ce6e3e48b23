/*
 * Orders Transfer objects for a chosen table column and direction, for FMTableModel.sort. Text
 * columns compare lower-cased strings. Date, size, file count and progress compare numbers, so
 * dates sort by sentDateUnixTime rather than by the displayed text. Descending order swaps the two
 * operands instead of negating the result.
 */
package lannerio.gui.table;

import lannerio.data.Transfer;

import java.util.Comparator;

//comparator
public class TransferComparator  implements Comparator
{
	private int iColumn = 0;
	private boolean boolAscending = true;
	
	public TransferComparator(int iChosenColumn, boolean boolSortAscending)
	{
		iColumn = iChosenColumn;
		boolAscending = boolSortAscending;
	}
			
	
	/**
	 * Two nulls compare equal, and a null first argument sorts after the other. A pair that is not
	 * two Transfers gets 1.
	 */
	public int compare(Object o1, Object o2)
	{
		if(o1 == null && o2 == null)
		{
			return 0;
		}
		if(o1 == null)
		{
			return 1;
		}

		if(o1 instanceof Transfer && o2 instanceof Transfer)
		{
			Transfer t1 = (Transfer)o1;
			Transfer t2 = (Transfer)o2;

			//sender
			if (iColumn == 0 || iColumn == 2)
			{
				// Column 0 holds the link, so clicking its header sorts by sender just like column
				// 2.
				if (boolAscending)
					return t1.from.toLowerCase().compareTo(t2.from.toLowerCase());
				else
					return t2.from.toLowerCase().compareTo(t1.from.toLowerCase());
			}
			//recipient
			else if (iColumn == 3)
			{
				if (boolAscending)
				{
					return t1.getRecipients().toLowerCase().compareTo(t2.getRecipients().toLowerCase());
				}
				else
				{
					return t2.getRecipients().toLowerCase().compareTo(t1.getRecipients().toLowerCase());
				}
			}
			//subject
			else if (iColumn == 4)
			{
				if (boolAscending)
				{
					return t1.subject.toLowerCase().compareTo(t2.subject.toLowerCase());
				}
				else
				{
					return t2.subject.toLowerCase().compareTo(t1.subject.toLowerCase());
				}
			}
			//message
			else if (iColumn == 5)
			{
				if (boolAscending)
				{
					return t1.message.toLowerCase().compareTo(t2.message.toLowerCase());
				}
				else
				{
					return t2.message.toLowerCase().compareTo(t1.message.toLowerCase());
				}
			}
			//datesent
			else if (iColumn == 6)
			{
				if (boolAscending)
				{
					// Comparing Unix times, not formatted text, keeps dates in time order whatever
					// their display format.
					return new Long(t1.sentDateUnixTime).compareTo(new Long(t2.sentDateUnixTime));
				}
				else
				{
					return new Long(t2.sentDateUnixTime).compareTo(new Long(t1.sentDateUnixTime));
				}
			}
			//size
			else if (iColumn == 7)
			{
				if (boolAscending)
				{
					// Raw byte counts are compared, so sizes of 0, shown as "Unknown", come first
					// in ascending order.
					return new Long(t1.size).compareTo(new Long(t2.size));
				}
				else
				{
					return new Long(t2.size).compareTo(new Long(t1.size));
				}
			}
			//Files
			else if (iColumn == 8)
			{
				if (boolAscending)
				{
					return new Integer(t1.getNumberOfFiles()).compareTo(new Integer(t2.getNumberOfFiles()));
				}
				else
				{
					return new Integer(t2.getNumberOfFiles()).compareTo(new Integer(t1.getNumberOfFiles()));
				}
			}
			//Progress
			else if (iColumn == 9)
			{
				if (boolAscending)
				{
					return new Integer(t1.getProgress()).compareTo(new Integer(t2.getProgress()));
				}
				else
				{
					return new Integer(t2.getProgress()).compareTo(new Integer(t1.getProgress()));
				}
			}
			//any other column sorts by sender
			else
			{
				// Column 1, the checkbox, lands here and also sorts by sender.
				if (boolAscending)
					return t1.from.toLowerCase().compareTo(t2.from.toLowerCase());
				else
					return t2.from.toLowerCase().compareTo(t1.from.toLowerCase());
			}
				
		}
		return 1;
	}
}
