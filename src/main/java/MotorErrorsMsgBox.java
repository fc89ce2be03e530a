/*
 * Shows a modal error dialog listing the given strings in a read-only text area, with three
 * buttons. Because the dialog is modal, the constructor blocks at setVisible until a button
 * handler passes OK, FORCE or RESET_ALL_STUCK to the caller's RetVal and disposes the dialog, so
 * the caller reads its RetVal after construction returns.
 */
import java.awt.Container;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

public class MotorErrorsMsgBox extends JDialog implements ActionListener
{
	/**
	 * Each constant is a separate instance built with its own code (1, 2 or 3), which is what
	 * tells the three choices apart.
	 */
	public static final RetVal OK = new RetVal(1);
	public static final RetVal FORCE = new RetVal(2);
	public static final RetVal RESET_ALL_STUCK = new RetVal(3);
	
	/**
	 * a static adapted newline for use in textarea
	 */
	public static String newline = System.getProperty("line.separator");

	/**
	 * text label
	 */
	JLabel lbl;
	
	/**
	 * error list (not used)
	 */
	JList list;

	/**
	 * text box
	 */
	TextArea ta;

	/**
	 * the OK button
	 */
	JButton okBtn;

	/**
	 * button for ignoring the errors and forcing saving
	 */	
	JButton forceBtn;
	
	/**
	 * A big button for resetting all motors marked as STUCK
	 */
	JButton resetAllStuckBtn;
	
	/**
	 * a pointer to the result
	 */
	RetVal result;
	
	MotorErrorsMsgBox(Vector<String> errors, RetVal result)
	{
		super(Main.m, "Attention", true);
		
		// Stored before the dialog is shown, because actionPerformed writes to it while the
		// constructor is still blocked in setVisible.
		this.result = result;
		
		Container content = getContentPane();
		
		GroupLayout group = new GroupLayout(content);
		content.setLayout(group);
		
		lbl = new JLabel("The following ERRORS were detected:");
		
		ta = new TextArea();
		StringBuffer sb = new StringBuffer();
		// Each error goes on its own line; an empty vector leaves the text area blank.
		for (String er : errors)
		{
			sb.append(er);
			sb.append(newline);
		}
		ta.setText(sb.toString());
		ta.setEditable(false);
		
		okBtn = new JButton("Ok");
		okBtn.addActionListener(this);
		
		forceBtn = new JButton("Ingnore and FORCE saving");
		forceBtn.addActionListener(this);

		resetAllStuckBtn = new JButton("Reset all STUCK motors");
		resetAllStuckBtn.addActionListener(this);

		
		content.add(lbl);
		content.add(ta);
		content.add(okBtn);
		content.add(forceBtn);
		content.add(resetAllStuckBtn);
		
		group.setAutoCreateGaps(true);
		group.setAutoCreateContainerGaps(true);
		
		GroupLayout.SequentialGroup hgroup = group.createSequentialGroup();
		
		// Horizontally, the label, text area and the button row share one column, and the buttons
		// sit side by side.
		hgroup.addGroup(group.createParallelGroup()
			.addComponent(lbl)
			.addComponent(ta)
			.addGroup(group.createSequentialGroup()
				.addComponent(okBtn)
				.addComponent(forceBtn)
				.addComponent(resetAllStuckBtn)));
		
		group.setHorizontalGroup(hgroup);
		
		GroupLayout.SequentialGroup vgroup = group.createSequentialGroup();
		
		vgroup.addGroup(group.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(lbl));
		vgroup.addGroup(group.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(ta));
		vgroup.addGroup(group.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(okBtn)
			.addComponent(forceBtn)
			.addComponent(resetAllStuckBtn));
		
		group.setVerticalGroup(vgroup);
		
		pack();
		
		setResizable(false);
		
		// Blocks here until the dialog is disposed; closing the window instead of pressing a
		// button leaves result unset.
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okBtn)
		{
			result.set(OK);
			dispose();
		}
		else if (event.getSource() == forceBtn)
		{
			result.set(FORCE);
			dispose();
		}
		else if (event.getSource() == resetAllStuckBtn)
		{
			result.set(RESET_ALL_STUCK);
			dispose();
		}
	}
}
