/*
 * AWT panel for managing stored mannequin positions: a combo box filled from Position.allPositions
 * plus buttons to save the current pose as a .csv position, apply or delete the selected one, send
 * all motors to their end, reset all boards and stop all boards. The panel is its own layout
 * manager, stacking every added component vertically in add order, and its own key listener, so up
 * and down arrows cycle the selection and p applies it. Button clicks arrive in actionPerformed,
 * which compares the event source to each button field. When positions are saved or removed, the
 * combo box and allPositions are both updated here, because the box holds a copy of the list.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

public class PositionsPanel extends Panel implements ActionListener, LayoutManager,LayoutManager2, KeyListener {

	
	private static final long serialVersionUID = 1L;
	
	public static void main(String[] args) {
		Main.main(args);
	}
	
	
	public Dimension getMaximumSize() {
		return new Dimension(300,30000);
	}
	
	/**
	 * Both arrows wrap: with 3 items, up from index 0 selects 2 and down from 2 selects 0; with an
	 * empty box up ends at index -1, which clears the selection, and down does nothing.
	 */
	public void keyPressed(KeyEvent arg0) {
		
		switch(arg0.getKeyCode()) {
			case KeyEvent.VK_UP: {
				int nr = formList.getSelectedIndex() - 1;
				if(nr < 0) nr = formList.getItemCount() - 1;
				
				formList.setSelectedIndex(nr);
				System.out.println("UUUP");
				break;
				}
			case KeyEvent.VK_DOWN: {
				int nr = formList.getSelectedIndex() + 1;
				if(nr >= formList.getItemCount()) nr = 0;
				
				if(formList.getItemCount() > 0) formList.setSelectedIndex(nr);
				System.out.println("DOWN");
				break;
				}
		}
	}
	public void keyReleased(KeyEvent arg0) {}
	/**
	 * Only applies a position when something is selected, so an empty box is ignored.
	 */
	public void keyTyped(KeyEvent arg0) {
		if((arg0.getKeyChar() == 'p' || arg0.getKeyChar()=='P') && formList.getSelectedItem() != null) ((Position)formList.getSelectedItem()).takeThisPosition();
		
	}
	
	JButton 
	  		getCurrentForm 	,
	  		takeForm		,
	  		removeForm,
	  		
	clearManneken,
	resetManneken,
	  		extremeStop;
	JComboBox formList; //salvestatud positisoonid
	
	
	public PositionsPanel() {
		this.addKeyListener(this);
		// The panel lays itself out, so every add() below is recorded through addLayoutComponent
		// in that order.
		this.setLayout(this);
		
		
		// The box gets a snapshot of allPositions at construction, so later list changes must be
		// mirrored into it by hand.
		formList=new JComboBox(Position.allPositions.toArray());
		
		getCurrentForm=new JButton("Salvesta praegune mannekenni positsioon");
	
		takeForm=new JButton("Võta valitud positsioon");
		removeForm=new JButton("Eemalda valitud positsioon");
		
		clearManneken=new JButton("Kõik mootorid algusse");
		resetManneken=new JButton("Reset manneken");
		extremeStop =new JButton("EXTREME STOP");
		
		
		//kuulaja panekud
		formList.addActionListener(this);
		getCurrentForm.addActionListener(this);
		takeForm.addActionListener(this);
		removeForm.addActionListener(this);
		clearManneken.addActionListener(this);
		resetManneken.addActionListener(this);
		extremeStop.addActionListener(this);
		// Key listeners go on the buttons too, so the arrows and p still work when a button has
		// focus.
		getCurrentForm.addKeyListener(this);
		takeForm.addKeyListener(this);
		removeForm.addKeyListener(this);
		clearManneken.addKeyListener(this);
		resetManneken.addKeyListener(this);
		extremeStop.addKeyListener(this);
		
		//paneme komponendid
		add(formList);
		add(getCurrentForm);
		add(takeForm);
		add(removeForm);
		add(clearManneken);
		add(resetManneken);
		add(new JSeparator());
		
		
		add(extremeStop);
		
	}
	
	
	
	
	
	/**
	 * Events from formList itself match no branch and are ignored.
	 */
	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getSource() == getCurrentForm) { //siis ma tahan salvestada
					JFileChooser fc = new JFileChooser();
					fc.setAcceptAllFileFilterUsed(false);
					fc.setFileFilter(new MyFileFilter(".csv", "csv files"));
					fc.setCurrentDirectory(new File(Position.POS_DIR_NAME));
					int rv = fc.showSaveDialog(Main.m);
					
					if(rv == JFileChooser.CANCEL_OPTION) return;
					File f = fc.getSelectedFile();
					MyFileFilter mff = (MyFileFilter)fc.getFileFilter();
					String name = mff.appendExt(f.getName());
					System.out.println(name);
					// Statuses are requested first so the position built below reflects current
					// board readings.
					BoardStatus.requestAllStatuses();
					Position p=BoardStatus.getPosition(name);
					
					//check motorerr
					Vector v = BoardStatus.displayMotorErrorSummary();
					// The message box records the user's choice into rval: OK cancels the save,
					// RESET_ALL_STUCK resets stuck motors and also cancels, and FORCE or any other
					// value goes on to save.
					if(v.size()!=0){
						RetVal rval = new RetVal(1);
						MotorErrorsMsgBox msgbox=new MotorErrorsMsgBox(v,rval);
						
						if(rval.equals(MotorErrorsMsgBox.OK)) return;
						else if(rval.equals(MotorErrorsMsgBox.FORCE)) System.out.println("Ignoring errors");
						else if(rval.equals(MotorErrorsMsgBox.RESET_ALL_STUCK)) {System.out.println("Resetting stuck motors"); BoardStatus.resetAllStuck(); return;}
					}
					
					if(p==null) return;
					// Removing then adding moves the entry to the end and replaces any older entry
					// with the same name, since Position.equals compares names; the combo box is
					// updated the same way.
					Position.allPositions.remove(p);
					Position.allPositions.add(p);
					formList.removeItem(p);
					formList.addItem(p);
					
					p.save();
			
				
			
		}
		
		else if(arg0.getSource() == takeForm)
		{
			if(formList.getSelectedItem() != null) ((Position)formList.getSelectedItem()).takeThisPosition();
		}
		else if(arg0.getSource() == removeForm) {
			int valik=JOptionPane.showConfirmDialog(Main.m, "Kas te tõesti tahate eemaldada see positsioon?", "Küsimus", JOptionPane.YES_NO_OPTION );
			
			System.out.println("" + valik);
			
			// The box entry is dropped first, then remove() deletes the file and the allPositions
			// entry.
			if(valik == JOptionPane.YES_OPTION && formList.getSelectedItem() != null) {
				Position p=((Position)formList.getSelectedItem());
				formList.removeItem(p);
				p.remove();
			}
			
		}
		else if(arg0.getSource() == clearManneken) {
			// Sends every known motor to its end, with the same fixed 10 for each.
			for ( Actuator.Motor tmp:(List<Actuator.Motor>)Actuator.allMotors)
				MotorDriver.defaultDriver.sendMotorMoveEnd(tmp.motorId, 10);
		}
		else if(arg0.getSource() == resetManneken) {
			for(BoardStatus tmp:(LinkedList<BoardStatus>)BoardStatus.allBoards) {
				System.out.println("resetting brd" + tmp.boardID);
				MotorDriver.defaultDriver.sendReset(tmp.boardID);
			}
		} else if(arg0.getSource() == extremeStop) {
			for(BoardStatus tmp:(LinkedList<BoardStatus>)BoardStatus.allBoards) {
				MotorDriver.defaultDriver.sendStop(tmp.boardID);
				System.out.println("board " + tmp.boardID + " extreme stop");
			}
			
		}
	}





	public Dimension getPreferredSize() {
		return preferredLayoutSize(null);
	}
	
	


	/**
	 * Components in add order; this order fixes their top-to-bottom placement.
	 */
	LinkedList components = new LinkedList();


	public void addLayoutComponent(String arg0, Component arg1) {
		components.add(arg1);
		System.out.println("addComp");
	}


	/**
	 * Each component gets x=100, the panel width minus 200 and its preferred height, stacked with
	 * SPACING gaps: in a 500-wide panel two 25-high buttons land at y=10 and y=45, each 300 wide.
	 */
	public void layoutContainer(Container arg0) {
		int currentY = SPACING;
		Dimension size = getSize();
		for(Iterator i = components.iterator(); i.hasNext();) { 
			Component comp=(Component)i.next();
			//also width guaranteed a priori, height not
			comp.setBounds(100, currentY, size.width-200, comp.getPreferredSize().height);
			currentY += SPACING + comp.getPreferredSize().height;
		}
		System.out.println("dolay");
	}


	public Dimension minimumLayoutSize(Container arg0) {
		return getPreferredSize();
	}


	/**
	 * Width is the widest preferred width and height the sum of preferred heights plus the gaps,
	 * both plus a SPACING margin on each side: three 25-high buttons, widest 200, give 220 by 115;
	 * with no components the gap term is -10, giving height 10.
	 */
	public Dimension preferredLayoutSize(Container arg0) {
		int thisX=0, thisY=0;
		for(Iterator i = components.iterator(); i.hasNext();) {
			Component comp=(Component)i.next();
			thisX=Math.max(comp.getPreferredSize().width, thisX);
			thisY+=comp.getPreferredSize().height;
		}
		thisY+=(components.size()-1)*SPACING;
		System.out.println("prefLayout " + thisX + " " + thisY);
		return new Dimension(thisX+SPACING*2, thisY+SPACING*2);
	}


	
	private static final int SPACING = 10;


	public void removeLayoutComponent(Component arg0) {
		components.remove(arg0);
	}


	


	/**
	 * Constraints are ignored; the component is simply recorded like any other.
	 */
	public void addLayoutComponent(Component arg0, Object arg1) {
		addLayoutComponent("d", arg0);
		
	}


	public float getLayoutAlignmentX(Container arg0) {
		return 0;
	}


	public float getLayoutAlignmentY(Container arg0) {
		return 0;
	}


	/**
	 * Lays out at once instead of marking stale, using the panel's own size whatever container is
	 * passed.
	 */
	public void invalidateLayout(Container arg0) {
		layoutContainer(null);
		
	}


	public Dimension maximumLayoutSize(Container arg0) {
		return getPreferredSize();
	}

}
