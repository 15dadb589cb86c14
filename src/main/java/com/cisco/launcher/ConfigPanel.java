/*
 * Lets the user pick a demo version, which is a subdirectory of LauncherLoginWindow.demoDir, and
 * then a configuration, which is a subdirectory of that version, and turns the choices into bit
 * flags. loadVersions or loadVersionsFrom fills the version combo. Each version change reaches
 * actionPerformed, which rebuilds the configuration combo from disk through
 * populateConfigurations. LauncherUtils adds the entries and then applies the saved order file.
 * Callers then read the result through getSelectedVersion, getSelectedProduct and
 * getSelectionFlags.
 */
package com.cisco.launcher;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ConfigPanel extends JPanel implements ActionListener {
	JLabel configLabel  = new JLabel("Configuration:");
	JComboBox productCombo = new JComboBox();
	JComboBox modeCombo = new JComboBox();
	JLabel versionLabel = new JLabel("Select Version:");
	JComboBox versionCombo = new JComboBox();
	 /**
	  * Holds the configuration names next to productCombo. It is cleared with the combo and passed
	  * with it to LauncherUtils, so the two stay in step.
	  */
	 ArrayList configItems = new ArrayList();
	
	TitledBorder border = new TitledBorder("Demo Mode");

	/**
	 * Read from each version folder after its configurations are listed, to reorder them.
	 */
	public static final String configOrderFileName = "configOrder.ini";
	LauncherLoginWindow controller = null;

	/**
	 * Starts empty, with capacity 1; hasEntries reports whether anything has been put here.
	 */
	public Vector pendingEntries = new Vector(1);

		GridBagLayout layout = new GridBagLayout();

	public ConfigPanel() {
		setBorder(border);
		productCombo.addActionListener(this);
		
		modeCombo.addActionListener(this);
		versionCombo.addActionListener(this);
		
		// Layout errors are printed and not rethrown, so the panel is still built, though perhaps
		// only partly laid out.
		try {
			initLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void setController(LauncherLoginWindow controller) {
		this.controller = controller;
	}

	private void initLayout() throws Exception {
		productCombo.getAccessibleContext().setAccessibleName(configLabel.getText());
		versionCombo.getAccessibleContext().setAccessibleName(versionLabel.getText());

		setLayout(layout);
	
		// Row 0 holds the version label and combo, and row 1 holds the configuration label and
		// combo, which spans two columns. An ipadx of 10 widens each combo past its preferred
		// size.
		add(versionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(8, 16, 8, 4), 0, 0));
		add(versionCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(8, 0, 8, 20), 10, 0));

		add(configLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 16, 8, 4), 0, 0));
		add(productCombo, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 8, 0), 10, 0));
	}


	public void setControlsEnabled(boolean enabled) {
		//enable or disable the individual controls
		configLabel.setEnabled(enabled);
		productCombo.setEnabled(enabled);
		modeCombo.setEnabled(enabled);
		versionLabel.setEnabled(enabled);
		versionCombo.setEnabled(enabled);
	}

	public boolean hasVersions()
	{
		if(versionCombo.getItemCount() > 0)
			return true;
		else
			return false;
	}
	private void populateConfigurations()
	{
		productCombo.removeAllItems();
		
		configItems.clear();
		
		// Resolves demoDir/selected version, so a version must be selected. Entries from
		// loadVersionsFrom carry their own subDir prefix here.
		File dir = new File(LauncherLoginWindow.demoDir +File.separator+versionCombo.getSelectedItem().toString());

		File items[] = null;

		// If the folder is missing or is not a directory, items stays null and no configuration is
		// added, but the order file below is still tried.
		if(dir.exists() && dir.isDirectory())
			items = dir.listFiles();

		if(items != null)
		{
			for(int i=0; i<items.length; i++)
			{
				if(items[i].isDirectory())
				{
					// These exact, case-sensitive names are skipped, and every other subdirectory
					// becomes a configuration.
					if(items[i].getName().equals("csc") || items[i].getName().equals("public") || items[i].getName().equals("ips"))
		 			{
		 			// these directories are not configurations
		 			}
		 			else
						LauncherUtils.addRecentItem(items[i].getName(), productCombo, configItems);
				}
			}
		}
		// Runs after the names are added, so the order file is applied to the freshly listed
		// items.
		LauncherUtils.loadItemOrder(LauncherLoginWindow.demoDir +File.separator+versionCombo.getSelectedItem().toString()+File.separator+ConfigPanel.configOrderFileName, productCombo, configItems);
	}

	
	
	public int getSelectionFlags()
	{
		// ORs one platform bit and one mode bit, each matched ignoring case. Names that match
		// nothing add 0, so a configuration "Lab1" with mode "single_mode" gives just
		// MODE_FLAG_SINGLE.
		int flags = 0;

		String configName = (String)productCombo.getSelectedItem();
		
		if(configName.equalsIgnoreCase("ASA"))
			flags |= LauncherUtils.PLATFORM_FLAG_ASA;
		else if (configName.equalsIgnoreCase("FWSM"))
			flags |= LauncherUtils.PLATFORM_FLAG_FWSM;
		else if(configName.equalsIgnoreCase("PIX"))
			flags |= LauncherUtils.PLATFORM_FLAG_PIX;

		
		String modeName = (String)modeCombo.getSelectedItem();
			
		if(modeName.equalsIgnoreCase("Single_Routed"))
			flags |= LauncherUtils.MODE_FLAG_SINGLE_ROUTED;
		else if(modeName.equalsIgnoreCase("Multi_Routed"))
			flags |= LauncherUtils.MODE_FLAG_MULTI_ROUTED;
		else if(modeName.equalsIgnoreCase("Single_Transparent"))
			flags |= LauncherUtils.MODE_FLAG_SINGLE_TRANSPARENT;
		else if(modeName.equalsIgnoreCase("Multi_Transparent"))
			flags |= LauncherUtils.MODE_FLAG_MULTI_TRANSPARENT;
		else if(modeName.equalsIgnoreCase("Multi_Mode"))
			flags |= LauncherUtils.MODE_FLAG_MULTI;
		else if(modeName.equalsIgnoreCase("Single_Mode"))
			flags |= LauncherUtils.MODE_FLAG_SINGLE;

		return flags;
	}

	public String getSelectedVersion()
	{
		return (String)versionCombo.getSelectedItem();
	}
	
	public void loadVersions()
	{
		// The combo is not cleared first, so calling this again adds every version name a second
		// time.
		File dir = new File(LauncherLoginWindow.demoDir);
		
		File items[] = null;

		if(dir.exists() && dir.isDirectory())
			items = dir.listFiles();

		if(items != null)
		{
			for(int i=0; i<items.length; i++)
			{
				if(items[i].isDirectory())
				{
					versionCombo.addItem(items[i].getName());
				}
			}
		}
	}
		
	
	/**
	 * A null or empty subDir adds nothing. Entries are added as paths under the demo folder, as
	 * loadVersions adds its names.
	 */
	public void loadVersionsFrom(String subDir)
	{
		if(subDir != null && subDir.length() > 0)
		{
			String resPath = LauncherLoginWindow.demoDir+File.separator+subDir;
			File dir = new File(resPath);
		
			File items[] = null;

			if(dir.exists() && dir.isDirectory())
				items = dir.listFiles();

			if(items != null)
			{
				for(int i=0; i<items.length; i++)
				{
					if(items[i].isDirectory())
					{
						// Stores subDir/name relative to demoDir, so populateConfigurations later
						// opens demoDir/subDir/name.
						versionCombo.addItem(subDir + File.separator + items[i].getName());
					}
				}
			}
		}
	}
	
	public boolean hasEntries()
	{
		// True once at least one pending entry exists, whatever it holds.
		if(pendingEntries.size() > 0)
			return true;

		return false;
	}

	public void actionPerformed(ActionEvent event) {
		//if the version selection changes, populate the configuration combo
		if (event.getSource() == productCombo)
		{
		}		
		else if(event.getSource() == versionCombo)
		{
			populateConfigurations();
		}
	}
	
	public void handleMouseClick(MouseEvent event) 
	{

	}
	public void handleMouseRelease(MouseEvent event) 
	{
		 
	}

	/**
	 * Maps a mode string to its base name by prefix, so "Multi_Transparent_ctx1" gives
	 * "Multi_Transparent". Null or an unmatched prefix gives "".
	 */
	public String toModeName(String mode) {
		String retval = "";
		if( null != mode){
			if(mode.startsWith("Single_Routed")){
				retval = "Single_Routed";
			}else if(mode.startsWith("Single_Transparent")){
				retval = "Single_Transparent";
			}else if(mode.startsWith("Multi_Routed")){
				retval = "Multi_Routed";
			}else if(mode.startsWith("Multi_Transparent")){
				retval = "Multi_Transparent";
			}else if(mode.startsWith("Multi_Mode")){
				retval = "Multi_Mode";
			}else if(mode.startsWith("Single_Mode")){
				retval = "Single_Mode";
			}else{
				retval = "";
			}
		}
		return retval;
	}
        public String getSelectedProduct()
        {
                // Needs a configuration to be selected, since the selected item is converted with
                // toString.
                return productCombo.getSelectedItem().toString();
        }
}
