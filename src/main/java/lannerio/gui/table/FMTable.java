/*
 * Shows the transfer list as a Swing table and turns clicks into actions on the shared
 * ConfigAndSettings.allTransfers list. The constructor builds an FMTableModel and gives it a
 * back-reference to this table. It then sizes the ten columns, installs renderers for the icon,
 * checkbox and progress columns, and wires up the table's own mouse listener, a header listener
 * and a three-item popup menu. Handlers that take a row use the view row directly as a list index.
 * This works because FMTableModel sorts by reordering that list itself. Toggling a checkbox or
 * choosing to download again updates the skip lists and may start the FMDownloader thread.
 */
package lannerio.gui.table;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.data.Transfer;
import lannerio.gui.FMDownloader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

public class FMTable extends JTable implements KeyListener, MouseListener, MouseMotionListener
{

	private static final Logger log = Logger.getLogger(FMDownloader.class);
	
	/**
	 * The header listener sorts through this reference, and the checkbox click refreshes through
	 * it.
	 */
	public FMTableModel fmTableModel;
	
    JPopupMenu jPopup = new JPopupMenu();
    private static final String OPEN_DOWNLOADPAGE = "Open downloadpage";
    private static final String OPEN_FOLDER = "Browse folder";
    private static final String REDOWNLOAD = "Download again";
    /**
     * Each item's text is also its action command, which JPopupMenuEventHandler compares against
     * the three constants above.
     */
    JMenuItem menuItem1 = new JMenuItem(OPEN_FOLDER);
    JMenuItem menuItem2 = new JMenuItem(OPEN_DOWNLOADPAGE);
    JMenuItem menuItem3 = new JMenuItem(REDOWNLOAD);
	
    
    public FMTable()
	{
		fmTableModel = new FMTableModel();
		// The model reads this back-reference in fireTableDataChanged to restore the selected row,
		// so it must be set before any refresh.
		fmTableModel.table = this;
		super.setModel(fmTableModel);

		//set column widths
		this.getColumnModel().getColumn(0).setPreferredWidth(25);
		// Columns 0 and 1 are fixed at 25 pixels for the icon and checkbox. Columns 2, 3 and 6 to
		// 9 are capped. Columns 4 and 5 have no maximum and take the remaining width.
		this.getColumnModel().getColumn(0).setResizable(false);
		this.getColumnModel().getColumn(0).setMaxWidth(25);
		this.getColumnModel().getColumn(1).setPreferredWidth(25);
		this.getColumnModel().getColumn(1).setResizable(false);
		this.getColumnModel().getColumn(1).setMaxWidth(25);
		this.getColumnModel().getColumn(2).setPreferredWidth(180);
		this.getColumnModel().getColumn(2).setMaxWidth(210);
		this.getColumnModel().getColumn(3).setPreferredWidth(180);
		this.getColumnModel().getColumn(3).setMaxWidth(210);
		this.getColumnModel().getColumn(4).setPreferredWidth(180);
		this.getColumnModel().getColumn(6).setPreferredWidth(150);
		this.getColumnModel().getColumn(6).setMaxWidth(150);
		this.getColumnModel().getColumn(7).setPreferredWidth(80);
		this.getColumnModel().getColumn(7).setMaxWidth(80);
		this.getColumnModel().getColumn(8).setPreferredWidth(60);
		this.getColumnModel().getColumn(8).setMaxWidth(60);
		this.getColumnModel().getColumn(9).setPreferredWidth(100);
		this.getColumnModel().getColumn(9).setMaxWidth(150);
		
		// The table listens to itself: mouseClicked handles row actions and mouseMoved switches
		// the cursor over column 0.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		// Header clicks go to a separate listener, so they sort instead of acting on a row.
		this.getTableHeader().addMouseListener(new TableHeaderMouseListener());
		this.setDragEnabled(false);
		
		//custom cellrenderers
		this.getColumnModel().getColumn(0).setCellRenderer(new FMCellRendererFilemailIcon());
		this.getColumnModel().getColumn(1).setCellRenderer(new FMCellRendererCheckbox());
		this.getColumnModel().getColumn(9).setCellRenderer(new FMCellRendererProgress());
		
		this.setGridColor(new Color(231,231,231));
		
		this.addKeyListener(this);
		
		this.invalidate();
		
		//attach action listeners to the popup menu items
        JPopupMenuEventHandler handler = new JPopupMenuEventHandler();
        menuItem1.addActionListener(handler);
        menuItem2.addActionListener(handler);
        menuItem3.addActionListener(handler);
		jPopup.add(menuItem1);
		jPopup.add(menuItem2);
		jPopup.addSeparator();
		jPopup.add(menuItem3);

    
	}
	
	/**
	 * Runs for every painted cell and adds a tooltip on top of whatever component the renderer
	 * returned. The text is set on the shared icon renderer, which only column 0 uses.
	 */
	public Component prepareRenderer(TableCellRenderer tableCellRenderer, int r, int c)
    {
        Component component = super.prepareRenderer(tableCellRenderer, r, c);
        //concrete component, set up your details
        if (component instanceof JComponent)
        {
            JComponent jComponent = (JComponent)component;
            if (c == 0)
            {
            	jComponent.setToolTipText("Click to visit download page");
            }
        }
        return component;
    }	
	
	/**
	 * Cell renderer for the progress column.
	 */
	private class FMCellRendererProgress extends JProgressBar implements TableCellRenderer
    {          
        public FMCellRendererProgress()
        {
        	super.setSize(15, 100);
            super.setMaximum(100);
            super.setMinimum(0);
            super.setStringPainted(true);
        }
         
        /**
         * One progress bar is reused for every row, so each call sets both value and text. The row
         * index is looked up directly in allTransfers to choose between a percentage and
         * "skipped". The value is the model's column 9 Integer from getProgress, so 42 paints "42
         * %". Any exception, such as a failed cast, is logged at info level, and the bar returns
         * unchanged from the previous cell.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
        	// Set JProgressBar's percent complete value.
			try
			{
				//only print the percent if this file was set to download
				if(ConfigAndSettings.allTransfers.get(row).downloadTransfer)
				{
					super.setValue((Integer) value);
					// The value is read back from the bar, so the text shows it after the bar
					// clamps it to 0 to 100; a value of 130 would read "100 %".
					super.setString(getValue() + " %");
				}
				else
				{
					super.setValue(0);
					super.setString("skipped");
				}
			}
			catch (Exception e)
			{
				log.info(e.getMessage());
			}

			// Return this JProgressBar as the table cell renderer.
			return this;
        }
    }
	
	/**
	 * Cell renderer for the checkbox column.
	 */
	private class FMCellRendererCheckbox extends JCheckBox implements TableCellRenderer
	{          
	    public FMCellRendererCheckbox()
	    {
	        super.setOpaque(true);
	        super.setHorizontalAlignment(SwingConstants.CENTER);
	        super.setBackground(new Color(255, 255, 255));
	        super.setToolTipText("Download?");
	    }
	     
	    /**
	     * The value is the model's column 1 Boolean, the transfer's downloadTransfer flag. The
	     * white background from the constructor stays even on selected rows, because isSelected is
	     * ignored.
	     */
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	    {
	        super.setSelected((Boolean) value);
	        return this;
	    }
	}
	
	/**
	 * Cell renderer for the filemail icon.
	 */
	private class FMCellRendererFilemailIcon extends JLabel implements TableCellRenderer
	{          
	    public FMCellRendererFilemailIcon()
	    {
	        super.setHorizontalAlignment(SwingConstants.CENTER);
	        super.setSize(20, 16);
	    }
	    
	    //filemail icon
        private ImageIcon imgFilemail16 = new ImageIcon(getClass().getResource("/images/16.png"));
        
	    /**
	     * Ignores the value and paints the same icon from /images/16.png in every row; the
	     * download page link held in column 0 is never drawn.
	     */
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	    {
	    	try
	        {
	        	super.setIcon(imgFilemail16);
	    	}
	        catch (Exception e)
	        {
	        	log.info(e.getMessage());
	        }
	    	
	    	return this;
	    }
	}
	
	public void keyTyped(KeyEvent e) {
		
	}

	public void keyPressed(KeyEvent e) {
		
	}

	public void keyReleased(KeyEvent e)
	{
		
	}
    
	/**
	 * A left click on column 0, or a double click anywhere, opens the transfer's save folder. A
	 * single left click on column 1 toggles whether that transfer downloads, and a right click
	 * opens the popup. A double click on column 1 arrives first with a click count of 1, so it
	 * toggles the checkbox and then opens the folder.
	 */
	public void mouseClicked(MouseEvent e)
	{
		//detect which column we clicked
        int c = this.columnAtPoint(e.getPoint());
        //left mouseclick
        if(e.getButton() == MouseEvent.BUTTON1)
        {
        	//download page column
        	if(c == 0 || e.getClickCount() == 2)
        	{
        		//get current row, and open into file browser
            	int currentRow = this.rowAtPoint(e.getPoint());
            	Util.openFolderInFileBrowser(ConfigAndSettings.allTransfers.get(currentRow).getPhysicalSavePath());
        	}
        	//download checkbox column
        	else if(c == 1 && e.getClickCount() == 1)
        	{
        		//download checked column
        		int row = this.rowAtPoint(e.getPoint());
                Transfer transfer = ConfigAndSettings.allTransfers.get(row);
                // The flag is written on the shared Transfer object, which the checkbox and
                // progress renderers read on the next repaint.
                transfer.downloadTransfer = !transfer.downloadTransfer;

                
                // Turning download on removes the transfer from the skip list. It starts the
                // downloader thread only if that thread is not already running, so a second check
                // does not start a second thread.
                if (transfer.downloadTransfer == true)
                {
                	//remove from "to/from-list"
                	ConfigAndSettings.removeUploadFromSkipList(transfer);

                	
                	//start downloader thread
                	if (!FMDownloader.getInstance().getBoolDownloaderThreadRunning())
                	{
                		FMDownloader.getInstance().startDownloadThread(false);
                	}
                }
                else
                {
                	//store this upload as "to be skipped"
                	ConfigAndSettings.addUploadToSkipList(transfer);
                }
                // Refreshes through the model's override, which reselects the previously selected
                // row index.
                fmTableModel.fireTableDataChanged();
        	}
        }
        //clicked popup
        else if(e.getButton() == MouseEvent.BUTTON3)  
        {
            int currentSelectedRow = this.rowAtPoint(e.getPoint());
            // Selecting the clicked row before showing the menu is what lets
            // JPopupMenuEventHandler use getSelectedRow to find the transfer the menu was opened
            // on.
            setRowSelectionInterval(currentSelectedRow, currentSelectedRow);
            jPopup.show(this, e.getX(), e.getY());

        }  
	}
	
	class JPopupMenuEventHandler implements ActionListener
    {
    	/**
    	 * Dispatches on the action command, which for these items is the menu text. All three
    	 * actions use the selected row as an index into allTransfers.
    	 */
    	public void actionPerformed(ActionEvent e)
    	{
            if(e.getActionCommand().equals(OPEN_DOWNLOADPAGE))
            {
        		// Column 0's value is the transfer's linkToDownloadPage, turned into text before
        		// opening.
        		Util.openURL(getModel().getValueAt(FMTable.this.getSelectedRow(), 0).toString());
        	}
            else if(e.getActionCommand().equals(OPEN_FOLDER))
            {
            	Util.openFolderInFileBrowser(ConfigAndSettings.allTransfers.get(FMTable.this.getSelectedRow()).getPhysicalSavePath());
        	}
            else if(e.getActionCommand().equals(REDOWNLOAD))
            {
            	//delete the folder
            	Transfer t = ConfigAndSettings.allTransfers.get(FMTable.this.getSelectedRow());
            	// Download again sets the flag and deletes the save folder before taking the
            	// transfer off the skip and successful lists. It then refreshes the table to show
            	// the new state.
            	t.downloadTransfer = true;
            	File physicalSaveFolder = new File(t.getPhysicalSavePath());
            	Util.deleteDirectory(physicalSaveFolder);
            	//start download
            	ConfigAndSettings.removeUploadFromSkipList(t);
            	ConfigAndSettings.removeUploadFromSuccessfulList(t);
            	((FMTableModel)FMTable.this.getModel()).fireTableDataChanged();
            	// The thread is started here only when it is idle and the timer is running. In
            	// every other case the downloader's iSecondCounter is set to
            	// ConfigAndSettings.TIMERPERIOD instead.
            	if (!FMDownloader.getInstance().getBoolDownloaderThreadRunning() && FMDownloader.getInstance().boolTimerRunning)
            	{
            		FMDownloader.getInstance().startDownloadThread(false);
            	}
            	else
            	{
            		FMDownloader.getInstance().iSecondCounter = ConfigAndSettings.TIMERPERIOD;
            	}
        	}
    	}
    }
	
	public void mousePressed(MouseEvent e) {
		
	}
	public void mouseReleased(MouseEvent e) {
		
	}
	public void mouseEntered(MouseEvent e) {
		
	}
	public void mouseExited(MouseEvent e) {
		
	}
	
	/**
	 * Sort all columns
	 */
	class TableHeaderMouseListener implements MouseListener
	{

		public void mousePressed(MouseEvent e) {
			
		}

		public void mouseReleased(MouseEvent e) {
			
		}

		public void mouseEntered(MouseEvent e) {
			
		}

		public void mouseExited(MouseEvent e) {
			
		}

		public void mouseClicked(MouseEvent arg0) 
		{
			// Sorting reorders allTransfers in place, and row indexes shift with it. It happens
			// only while the downloader thread is not running; otherwise the click does nothing.
			if (!FMDownloader.getInstance().getBoolDownloaderThreadRunning())
			{
				// The view column index is passed as is, so it matches the model column only while
				// the header columns keep their original order.
				int columnAtPoint = FMTable.this.columnAtPoint(arg0.getPoint());
				FMTable.this.fmTableModel.sort(columnAtPoint);
			}
		}
		
	}

	public void mouseDragged(MouseEvent e) {
		
	}

	/**
	 * Shows a hand cursor over column 0, where a click opens the folder, and the default cursor
	 * elsewhere.
	 */
	public void mouseMoved(MouseEvent e)
	{
        int c = this.columnAtPoint(e.getPoint());
        if(c == 0)
        {
        	this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else
        {
        	this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
	}



}
