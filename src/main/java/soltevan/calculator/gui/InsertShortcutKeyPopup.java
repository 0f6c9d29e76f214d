/*
 * Builds a popup menu of every function from LibraryDB, placed into submenus by category and
 * subcategory. Choosing an item copies the function's name onto the button that opened the popup.
 */
package soltevan.calculator.gui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

public class InsertShortcutKeyPopup extends JPopupMenu{
	private static final long serialVersionUID = 1L;

	public InsertShortcutKeyPopup(Point p){
		Map<String,JMenu> menuMap = new HashMap<String,JMenu>();
		for(LibraryInfo li:LibraryDB.getInstance().getFunctions()){
			String category = li.getCategory();
			// "All" means no menu at that level. Otherwise menuMap hands back one shared JMenu per
			// name, so functions in the same category land in the same submenu. Categories and
			// subcategories share one map, so equal names share one menu.
			JMenu categoryMenu = category.equals("All")? null:(menuMap.get(category) == null? new JMenu(category):menuMap.get(category));
			if(categoryMenu != null)
				menuMap.put(category, categoryMenu);
			
			String subcategory = li.getSubcategory();
			JMenu subcategoryMenu = subcategory.equals("All")? null:(menuMap.get(subcategory) == null? new JMenu(subcategory):menuMap.get(subcategory));
			if(subcategoryMenu != null)
				menuMap.put(subcategory, subcategoryMenu);
			
			final JMenuItem functionMenuItem = new JMenuItem(li.getName());
			functionMenuItem.addActionListener(new ActionListener(){
				// Assumes the popup was shown from a JButton; any other invoker fails the cast.
				public void actionPerformed(ActionEvent e){
					((JButton)getInvoker()).setText(((JMenuItem)e.getSource()).getText());
				}
			});
			
			// With neither menu, the item goes at the top level. With a category, it goes under
			// the category, nested in the subcategory if there is one. With only a subcategory,
			// that menu sits at the top level.
			if(categoryMenu == null && subcategoryMenu == null){
				add(functionMenuItem);
			}else if(categoryMenu != null){
				// Re-adding a menu already in the popup moves it to the end instead of duplicating
				// it, since a Swing component has one parent.
				add(categoryMenu);
				
				if(subcategoryMenu == null)
					categoryMenu.add(functionMenuItem);
				
				if(subcategoryMenu != null){
					categoryMenu.add(subcategoryMenu);
					subcategoryMenu.add(functionMenuItem);
				}
			}else{
				add(subcategoryMenu);
				subcategoryMenu.add(functionMenuItem);
			}
		}
	}
}
